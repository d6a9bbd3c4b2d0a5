/*
 * Runs a DbScriptFunction, built with selector 4, inside a Rhino context, and checks that its
 * numeric result tracks the first character's code while ignoring the rest of the string.
 */
package app.automation;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;

public class DbScriptFunctionTest {

    @Test
    public void charCodeDifferenceFollowsTheFirstCharacterOnly() {
        // Context.enter binds a context to this thread; the finally block's exit must pair with
        // it.
        Context cx = Context.enter();
        try {
            Scriptable scope = cx.initStandardObjects();
            DbScriptFunction charCodeDifference = new DbScriptFunction(scope, cx, 4);

            double fromA = difference(charCodeDifference, cx, scope, "a");
            // 'k' is ten code points after 'a', so the result must rise by exactly ten.
            assertEquals(10.0, difference(charCodeDifference, cx, scope, "k") - fromA, 0.0);
            // The trailing text must not change the result.
            assertEquals(fromA, difference(charCodeDifference, cx, scope, "a, then more"), 0.0);
        } finally {
            Context.exit();
        }
    }

    private static double difference(DbScriptFunction function, Context cx, Scriptable scope, String text) {
        // The call's return value is converted to a JavaScript number.
        return ScriptRuntime.toNumber(function.call(cx, scope, scope, new Object[] { text }));
    }
}
