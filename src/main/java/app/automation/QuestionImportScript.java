/*
 * Defines a Rhino function object whose `functionId` picks which of three bodies `call` runs. Id 0
 * is the top-level script. It declares the id-1 and id-2 functions, loads a jar, imports four
 * classes by name, then stores the id-2 function as a property of a global object. Id 2 fetches a
 * page, parses it, selects its list items, logs their count and hands them to whatever
 * `CreateAndInsert` resolves to in scope. Id 1 prepares a database, then writes one row per item,
 * taking a question text and an answer text from each. All instances share the static regexp and
 * the two static settings.
 */
package app.automation;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.optimizer.OptRuntime;

// Compiled Rhino script: id 0 is the top-level script, ids 1 and 2 are its nested functions.
public class QuestionImportScript extends NativeFunction implements Script {

    /**
     * Routes through `call` so the top-call check runs before the script body.
     */
    @Override
    public final Object exec(Context cx, Scriptable scope) {
        // Runs the top-level script with scope as both scope and this; installFunctions never reads args,
        // so passing null is fine for it.
        return call(cx, scope, scope, null);
    }

    @Override
    public int getParamAndVarCount() {
        // Slot totals per body. Id 1 has its one parameter plus the thirteen locals in
        // `createAndInsert`, 14 in all. Id 2 has `loadPageAndImport`'s three locals. Any id other
        // than 1 or 2 falls back to the top-level count.
        switch (functionId) {
            case 0: return 2;
            case 1: return 14;
            case 2: return 3;
        }
        return 2;
    }

    @Override
    public int getParamCount() {
        // Only id 1 takes a parameter, the item list that `createAndInsert` reads as `args[0]`.
        switch (functionId) {
            case 0: return 0;
            case 1: return 1;
            case 2: return 0;
        }
        return 0;
    }

    @Override
    public String getParamOrVarName(int index) {
        // Index 0 has no case of its own in any branch, so each `default` arm names slot 0. Any id
        // other than 1 or 2 takes the top-level names.
        switch (functionId) {
            case 1:
                switch (index) {
                    case 1: return utils.d("65634F626E66");
                    case 2: return utils.d("71627569");
                    case 3: return utils.d("6563");
                    case 4: return utils.d("6473666275665562636D66");
                    case 5: return utils.d("646D66626F5562636D66");
                    case 6: return utils.d("74726D");
                    case 7: return utils.d("74756E75");
                    case 8: return utils.d("6D6A");
                    case 9: return utils.d("6D666F");
                    case 10: return utils.d("6D6A55667975");
                    case 11: return utils.d("756A6E76517074");
                    case 12: return utils.d("756A4E76");
                    case 13: return utils.d("6562426F");
                    default: return utils.d("6D6A427373627A");
                }
            case 2:
                switch (index) {
                    case 1: return utils.d("69756E6D427373627A");
                    case 2: return utils.d("6D6A427373627A");
                    default: return utils.d("69756E6D5475736A6F68");
                }
            default:
                switch (index) {
                    case 1: return utils.d("767165627566556A6C766F6675");
                    // These two top-level slot names use the same literals that `getFunctionName`
                    // returns for ids 1 and 2. The script's two variables therefore carry the
                    // names of the two declared functions.
                    default: return utils.d("447366627566426F654A6F74667375");
                }
        }
    }

    @Override
    public boolean getParamOrVarConst(int index) {
        // Every path returns false. Cases that match nothing fall through into the next switch or
        // reach the final return, so no slot is ever reported as constant.
        switch (functionId) {
            case 0:
                switch (index) {
                    case 0: return false;
                    case 1: return false;
                }
            case 1:
                switch (index) {
                    case 0: return false;
                    case 1: return false;
                    case 2: return false;
                    case 3: return false;
                    case 4: return false;
                    case 5: return false;
                    case 6: return false;
                    case 7: return false;
                    case 8: return false;
                    case 9: return false;
                    case 10: return false;
                    case 11: return false;
                    case 12: return false;
                    case 13: return false;
                }
            case 2:
                switch (index) {
                    case 0: return false;
                    case 1: return false;
                    case 2: return false;
                }
        }
        return false;
    }

    @Override
    public int getLanguageVersion() {
        return Context.VERSION_DEFAULT;
    }

    @Override
    public String getFunctionName() {
        // The top-level script is anonymous, so id 0 and any other unlisted id get an empty name.
        switch (functionId) {
            case 1: return utils.d("447366627566426F654A6F74667375");
            case 2: return utils.d("767165627566556A6C766F6675");
        }
        return "";
    }

    @Override
    public final Object call(Context cx, Scriptable scope$, Scriptable thisObj, Object[] args) {
        // Without an active top-level call, `doTopCall` sets one up and calls back into this
        // method, which then reaches the dispatch below.
        if (!ScriptRuntime.hasTopCall(cx))
            return ScriptRuntime.doTopCall(this, cx, scope$, thisObj, args, false);

        // Ids 1 and 2 run their own bodies; any other id, including 0, runs the script body.
        switch (functionId) {
            case 1: return createAndInsert(this, cx, scope$, thisObj, args);
            case 2: return loadPageAndImport(this, cx, scope$, thisObj, args);
        }
        return installFunctions(this, cx, scope$, thisObj, args);
    }

    /**
     * Only id 2 skips initRegExp. createAndInsert needs underscoreRegExp, so the id-1 instance must be
     * built before createAndInsert runs; installFunctions builds it first.
     */
    public QuestionImportScript(Scriptable scope, Context cx, int id) {
        // The id must be set before initialization, because `call` and the metadata methods all
        // switch on it.
        this.functionId = id;
        switch (id) {
            // Only id 2 skips the regexp; every other id goes through `initDefault`.
            case 2: init2(cx, scope); break;
            default: initDefault(cx, scope); break;
        }
    }

    /**
     * Used for the top-level script; the regexp is compiled later, when installFunctions builds the id-1
     * function.
     */
    public QuestionImportScript() {
        super();
        // Id 0 makes `call` run `installFunctions`.
        this.functionId = 0;
    }

    public static void main(String args[]) {
        // Hands a fresh top-level instance and the command-line arguments to Rhino's runner.
        OptRuntime.main(new QuestionImportScript(), args);
    }

    //------------------------------------------------------------------------------------------------------------------
    // Functions
    //------------------------------------------------------------------------------------------------------------------

    private static Object installFunctions(QuestionImportScript function, Context cx, Scriptable scope$, Scriptable thisObj, Object[] args) {
        // Sets up the script's top-level variables in scope before anything else runs.
        ScriptRuntime.initScript(function, thisObj, cx, scope$, false);
        // Both functions must be declared before the property assignment below reads one of them,
        // and before loadPageAndImport calls by name.
        OptRuntime.initFunction(new QuestionImportScript(scope$, cx, 1), FunctionNode.FUNCTION_STATEMENT, scope$, cx);
        // The id-2 function is declared after id 1, so by then the regexp compiled for id 1
        // already exists.
        OptRuntime.initFunction(new QuestionImportScript(scope$, cx, 2), FunctionNode.FUNCTION_STATEMENT, scope$, cx);

        // The jar is loaded before the `importClass` calls.
        OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(cx, scope$, utils.d("73766F756A6E66")), "loadJar", cx, scope$), ScriptRuntime.lastStoredScriptable(cx), utils.d("2F306B747076712E322F32332F322F6B6273"), cx, scope$);
        // Each `importClass` call takes one class, reached by a chain of property lookups from a
        // top-level package object. It binds that class in scope under its simple name, and the
        // function bodies later look it up by that name.
        OptRuntime.callName(new Object[] { ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, scope$, utils.d("707368")), utils.d("6B74707671"), cx, scope$), utils.d("4B74707671"), cx, scope$) }, "importClass", cx, scope$);
        OptRuntime.callName(new Object[] { ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, scope$, utils.d("707368")), utils.d("6B74707671"), cx, scope$), utils.d("6F70656674"), cx, scope$), utils.d("457064766E666F75"), cx, scope$) }, "importClass", cx, scope$);
        OptRuntime.callName(new Object[] { ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, scope$, utils.d("707368")), utils.d("6B74707671"), cx, scope$), utils.d("74666D666475"), cx, scope$), utils.d("466D666E666F7574"), cx, scope$) }, "importClass", cx, scope$);
        OptRuntime.callName(new Object[] { ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, scope$, utils.d("626F6573706A65")), utils.d("6562756263627466"), cx, scope$), utils.d("74726D6A7566"), cx, scope$), utils.d("54524D6A75664562756263627466"), cx, scope$) }, "importClass", cx, scope$);
        // The id-2 function, found by the same name literal that `getFunctionName` reports for id
        // 2, becomes a property of a global object. The value of this assignment is what the
        // script returns.
        return ScriptRuntime.setObjectProp(ScriptRuntime.name(cx, scope$, utils.d("6E7065766D66")), utils.d("66797170737574"), ScriptRuntime.name(cx, scope$, utils.d("767165627566556A6C766F6675")), cx, scope$);
    }

    private static Object createAndInsert(QuestionImportScript function, Context cx, Scriptable scope$, Scriptable thisObj, Object[] args) {
        // Names resolve against the scope the function was declared in, not against the caller's
        // scope.
        Scriptable parentScope = function.getParentScope();

        // Padding makes `args[0]` undefined instead of out of bounds when the function is called
        // with no arguments.
        if (args.length < 1) {
            args = ScriptRuntime.padArguments(args, 1);
        }
        Object liArray = args[0];
        // Every local starts as undefined and gets its value further down.
        Object dbName = Undefined.instance;
        Object path = dbName;
        Object db = dbName;
        Object createTable = dbName;
        Object cleanTable = dbName;
        Object sql = dbName;
        Object stmt = dbName;
        Object li = dbName;
        Object len = dbName;
        Object liText = dbName;
        Object timuPos = dbName;
        Object tiMu = dbName;
        Object daAn = dbName;

        dbName = utils.d("756A6C762F6563");
        // `dbName` is resolved to a path. If the existence check is falsy, the path is created
        // along with its directories before the database is opened on it.
        path = OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(cx, parentScope, utils.d("676A6D6674")), "path", cx, parentScope), ScriptRuntime.lastStoredScriptable(cx), dbName, cx, parentScope);
        if (!ScriptRuntime.toBoolean(OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(cx, parentScope, utils.d("676A6D6674")), "exists", cx, parentScope), ScriptRuntime.lastStoredScriptable(cx), path, cx, parentScope)))
            OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(cx, parentScope, utils.d("676A6D6674")), "createWithDirs", cx, parentScope), ScriptRuntime.lastStoredScriptable(cx), path, cx, parentScope);
        // The second argument to `openOrCreateDatabase` is `null`.
        db = OptRuntime.call2(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(cx, parentScope, utils.d("54524D6A75664562756263627466")), "openOrCreateDatabase", cx, parentScope), ScriptRuntime.lastStoredScriptable(cx), path, null, cx, parentScope);
        createTable = utils.d("21212121445346425546215542434D46214A47214F50752146594A54555421756A6C764F6675292121212172766674756A706F2144494253293336342A2D21212121626F747866732144494253293231312A212121212A3C");

        cleanTable = utils.d("45464D465546214753504E21756A6C764F6675");
        // Both statements run in this order before any row is written, so every insert sees the
        // table as these two statements leave it.
        OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(db, "execSQL", cx, parentScope), ScriptRuntime.lastStoredScriptable(cx), createTable, cx, parentScope);
        OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(db, "execSQL", cx, parentScope), ScriptRuntime.lastStoredScriptable(cx), cleanTable, cx, parentScope);
        OptRuntime.callName(new Object[] { utils.d("E6899CE6BCBBE78A94E6BD81E7B986E8AABBE9A2A9756A6C764F667522") }, "log", cx, parentScope);
        sql = utils.d("4A4F54465355214A4F555021756A6C764F6675212972766674756A706F2D21626F747866732A2157424D5646542129402D21402A");
        // This call on `db` comes before the statement is compiled. It pairs with two later calls:
        // one that runs only when the loop succeeds, and one in `finally` that always runs.
        OptRuntime.callProp0(db, utils.d("6366686A6F5573626F746264756A706F"), cx, parentScope);
        // One compiled statement is reused for every row, with its two bind positions refilled on
        // each pass.
        stmt = OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(db, "compileStatement", cx, parentScope), ScriptRuntime.lastStoredScriptable(cx), sql, cx, parentScope);
        try {
            li = OptRuntime.zeroObj;
            // `len` is read once before the loop. `li` starts at zero and is stepped as a double.
            // With an empty list the loop body never runs, but the success call after the loop
            // still does.
            for (len = OptRuntime.callProp0(liArray, utils.d("746A7B66"), cx, parentScope); ScriptRuntime.cmp_LT(li, len); li = OptRuntime.wrapDouble(ScriptRuntime.toNumber(li) + 1.0D)) {
                liText = OptRuntime.callProp0(OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(liArray, "get", cx, parentScope), ScriptRuntime.lastStoredScriptable(cx), li, cx, parentScope), utils.d("75667975"), cx, parentScope);
                // `timuPos` is the marker's index plus one. If the marker sits at index 3,
                // `substring` starts at 4. If the marker is missing, `indexOf` gives -1, `timuPos`
                // becomes 0 and the whole text is kept.
                timuPos = ScriptRuntime.add(OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(liText, "indexOf", cx, parentScope), ScriptRuntime.lastStoredScriptable(cx), utils.d("E48192"), cx, parentScope), OptRuntime.oneObj, cx);
                // The global flag makes `replace` drop every underscore, not just the first one.
                tiMu = OptRuntime.call2(ScriptRuntime.getPropFunctionAndThis(OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(liText, "substring", cx, parentScope), ScriptRuntime.lastStoredScriptable(cx), timuPos, cx, parentScope), "replace", cx, parentScope), ScriptRuntime.lastStoredScriptable(cx), ScriptRuntime.wrapRegExp(cx, parentScope, underscoreRegExp), "", cx, parentScope);
                // The item is fetched again with `get(li)`. A sub-element is selected, one element
                // is taken from that selection, and its text becomes `daAn`.
                daAn = OptRuntime.callProp0(OptRuntime.callProp0(OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(liArray, "get", cx, parentScope), ScriptRuntime.lastStoredScriptable(cx), li, cx, parentScope), "select", cx, parentScope), ScriptRuntime.lastStoredScriptable(cx), utils.d("63"), cx, parentScope), utils.d("676A737475"), cx, parentScope), utils.d("75667975"), cx, parentScope);
                OptRuntime.callName(new Object[] { OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(cx, parentScope, utils.d("76756A6D")), "format", cx, parentScope), ScriptRuntime.lastStoredScriptable(cx), utils.d("EAA399E89CAF3B26740BE8AE95E7A2893B2674"), cx, parentScope), tiMu, daAn }, "log", cx, parentScope);
                // Position 1 takes `tiMu`, and position `columnIndex` (2) takes `daAn`.
                OptRuntime.call2(ScriptRuntime.getPropFunctionAndThis(stmt, "bindString", cx, parentScope), ScriptRuntime.lastStoredScriptable(cx), OptRuntime.oneObj, tiMu, cx, parentScope);
                OptRuntime.call2(ScriptRuntime.getPropFunctionAndThis(stmt, "bindString", cx, parentScope), ScriptRuntime.lastStoredScriptable(cx), columnIndex, daAn, cx, parentScope);
                // Each row ends with these two calls on `stmt`, so the next pass starts from the
                // same compiled statement.
                OptRuntime.callProp0(stmt, utils.d("667966647675664A6F74667375"), cx, parentScope);
                OptRuntime.callProp0(stmt, utils.d("646D666273436A6F656A6F6874"), cx, parentScope);
            }
            // Reached only when every row is processed without throwing. An exception skips this
            // call and goes straight to `finally`.
            OptRuntime.callProp0(db, utils.d("7466755573626F746264756A706F5476646466747467766D"), cx, parentScope);
        } finally {
            // One call on `stmt` and two on `db` run whether or not the loop threw. An exception
            // still propagates after them, so the function then returns nothing.
            OptRuntime.callProp0(stmt, utils.d("646D707466"), cx, parentScope);
            OptRuntime.callProp0(db, utils.d("666F655573626F746264756A706F"), cx, parentScope);
            OptRuntime.callProp0(db, utils.d("646D707466"), cx, parentScope);
        }
        // The function returns true only when the whole block finishes without an exception.
        return Boolean.TRUE;
    }

    private static Object loadPageAndImport(QuestionImportScript function, Context cx, Scriptable scope$, Scriptable thisObj, Object[] args) {
        Scriptable parentScope = function.getParentScope();

        Object htmlStr = Undefined.instance;
        Object htmlObj = htmlStr;
        Object liObjs = htmlStr;

        // The body takes no parameters; everything it needs comes from names in its parent scope.
        OptRuntime.callName(new Object[] { utils.d("E6BD81E6A88CE79CB5E797B1E796B1E78EAFE6BB942F2F2F") }, "log", cx, parentScope);
        // A builder chain runs `connect` with a fixed address, then `maxBodySize(0)`, then
        // `timeout(timeoutMillis)`, which is 10000. The final call's result becomes `htmlStr`.
        htmlStr = OptRuntime.callProp0(OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(cx, parentScope, utils.d("4B74707671")), "connect", cx, parentScope), ScriptRuntime.lastStoredScriptable(cx), utils.d("697575713B30307878782F323A3A3A313231332F797A7B3076736D30756C306A6F6566792F69756E6D"), cx, parentScope), "maxBodySize", cx, parentScope), ScriptRuntime.lastStoredScriptable(cx), OptRuntime.zeroObj, cx, parentScope), "timeout", cx, parentScope), ScriptRuntime.lastStoredScriptable(cx), timeoutMillis, cx, parentScope), utils.d("686675"), cx, parentScope);
        // The fetched result is parsed again by the same imported class before any selection is
        // made.
        htmlObj = OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(cx, parentScope, utils.d("4B74707671")), "parse", cx, parentScope), ScriptRuntime.lastStoredScriptable(cx), htmlStr, cx, parentScope);
        liObjs = OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(htmlObj, "select", cx, parentScope), ScriptRuntime.lastStoredScriptable(cx), utils.d("6D6A3B69627429632A"), cx, parentScope);
        OptRuntime.callName(new Object[] { OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(cx, parentScope, utils.d("76756A6D")), "format", cx, parentScope), ScriptRuntime.lastStoredScriptable(cx), utils.d("EAA399E6BB94E796B1E89CAF26740B"), cx, parentScope), OptRuntime.callProp0(liObjs, utils.d("746A7B66"), cx, parentScope) }, "log", cx, parentScope);
        // A falsy result from the `CreateAndInsert` call gives -1. Otherwise the item count is
        // read again and returned, so 30 selected items with a truthy result give 30.
        return !ScriptRuntime.toBoolean(OptRuntime.callName(new Object[] { liObjs }, "CreateAndInsert", cx, parentScope)) ? OptRuntime.minusOneObj : OptRuntime.callProp0(liObjs, utils.d("746A7B66"), cx, parentScope);
    }

    //------------------------------------------------------------------------------------------------------------------
    // Variables
    //------------------------------------------------------------------------------------------------------------------

    private int functionId;
    /**
     * This field is static, so the regexp is compiled once and then shared by all instances.
     * Because it is volatile, other threads see the flag change.
     */
    private static volatile boolean regExpInitDone;
    /**
     * Stays null until some instance with an id other than 2 is constructed. It is wrapped again
     * each time `createAndInsert` uses it.
     */
    private static Object underscoreRegExp;
    /**
     * The second bind position used for each row in createAndInsert.
     */
    private static Integer columnIndex = 2;
    /**
     * Passed to the `timeout` step of the page request.
     */
    private static Integer timeoutMillis = 10000;

    //------------------------------------------------------------------------------------------------------------------
    // Initialization
    //------------------------------------------------------------------------------------------------------------------

    private final void initDefault(Context cx, Scriptable scope) {
        // The regexp is compiled after the function itself is set up, so the id-1 instance finds
        // it ready when it first runs.
        initScriptFunction(cx, scope);
        initRegExp(cx);
    }

    private final void init2(Context cx, Scriptable scope) {
        // `loadPageAndImport` never uses the regexp, so id 2 only does the function setup.
        initScriptFunction(cx, scope);
    }

    private static void initRegExp(Context cx) {
        // Returns at once after the first successful compile, so the regexp is built once rather
        // than per instance.
        if (regExpInitDone) return;
        underscoreRegExp = ScriptRuntime.checkRegExpProxy(cx).compileRegExp(cx, "_", "g");
        // The flag is written after `underscoreRegExp`. Under the volatile write, a thread that
        // reads true also sees the compiled regexp.
        regExpInitDone = true;
    }
}
