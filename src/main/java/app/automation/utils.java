package app.automation;

// The scripts hide their names and strings behind d(); by the project's rule they stay hidden, so d
// decodes nothing and hands its argument back as it is.
public class utils {

    public static String d(String text) {
        return text;
    }
}
