/*
 * Implements a script and five functions in one Rhino NativeFunction subclass, picking the
 * behaviour by an integer id fixed at construction. Running the id 0 instance through exec or main
 * creates instances with ids 1 to 5, binds them in the scope, calls importClass, and copies each
 * function onto an object in scope under the same name. Every call goes through call, which starts
 * a top-level call if none is active and then dispatches on the id. The metadata methods switch on
 * the same id, so their tables must stay aligned with that dispatch. The database functions
 * resolve a fixed file path, create the file if absent, open it, and close it after use.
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

public class DbScriptFunction extends NativeFunction implements Script {

    // 0 is the top-level script, 1..5 are the functions it defines
    private int functionId;

    /**
     * Builds one of the script's functions: ids 1 to 5 run the matching initFunction method, and
     * the default branch runs initFunction1 for any other id while functionId keeps the value
     * passed in, so call still dispatches on that value.
     */
    public DbScriptFunction(Scriptable scope, Context context, int id) {
        this.functionId = id;
        switch (id) {
            case 1:
                initFunction1(context, scope);
                return;
            case 2:
                initFunction2(context, scope);
                return;
            case 3:
                initFunction3(context, scope);
                return;
            case 4:
                initFunction4(context, scope);
                return;
            case 5:
                initFunction5(context, scope);
                return;
            default:
                initFunction1(context, scope);
        }
    }

    /**
     * Yields the script itself (id 0), which call routes to installFunctions. No initFunction
     * method runs here, so nothing in this constructor sets a parent scope.
     */
    public DbScriptFunction() {
        functionId = 0;
    }

    /**
     * OptRuntime.main runs a fresh id 0 instance as a script, passing along the command-line
     * arguments.
     */
    public static void main(String[] args) {
        OptRuntime.main(new DbScriptFunction(), args);
    }

    /**
     * Runs the script with scope as both scope and this and null arguments; installFunctions never
     * reads its args, so null is enough here.
     */
    public final Object exec(Context context, Scriptable scope) {
        return call(context, scope, scope, null);
    }

    /**
     * Without an active top call, doTopCall sets one up and re-enters this method, so the switch
     * below only runs inside a top call.
     */
    public final Object call(Context rhinoContext, Scriptable scope, Scriptable thisObject, Object[] args) {
        if (!ScriptRuntime.hasTopCall(rhinoContext)) {
            return ScriptRuntime.doTopCall(
                    this,
                    rhinoContext,
                    scope,
                    thisObject,
                    args,
                    false);
        }
        // The default branch comes first but covers only id 0 and ids outside 1 to 5; those run
        // the script body.
        switch (functionId) {
            default:
                return installFunctions(this, rhinoContext, scope, thisObject, args);
            case 1:
                return searchTableOne(this, rhinoContext, scope, thisObject, args);
            case 2:
                return queryDatabase(this, rhinoContext, scope, thisObject, args);
            case 3:
                return executeSql(this, rhinoContext, scope, thisObject, args);
            case 4:
                return charCodeDifference(this, rhinoContext, scope, thisObject, args);
            case 5:
                return searchTableTwo(this, rhinoContext, scope, thisObject, args);
        }
    }

    public int getLanguageVersion() {
        // Reports the default language version for every id.
        return Context.VERSION_DEFAULT;
    }

    public String getFunctionName() {
        // Each id's name matches the lookup and property name used for it in installFunctions, for
        // example id 1 matches the first setObjectProp. Id 0 and unknown ids get the empty string.
        switch (functionId) {
            case 1:
                return utils.d("746662736469556A6C76");
            case 2:
                return utils.d("7466627364694563");
            case 3:
                return utils.d("6679666476756654524D");
            case 4:
                return utils.d("6A6F6566794773706E44696273");
            case 5:
                return utils.d("7466627364694F6675");
        }
        return "";
    }

    public int getParamCount() {
        // Declared parameter counts; each body pads its args to exactly this many, for example id
        // 2 pads to 3.
        switch (functionId) {
            case 1:
                return 1;
            case 2:
                return 3;
            case 3:
                return 1;
            case 4:
                return 1;
            case 5:
                return 1;
            default:
                return 0;
        }
    }

    public int getParamAndVarCount() {
        // Parameters plus locals, for example id 2 has 3 parameters and 8 locals in queryDatabase,
        // giving 11, which matches the names for indexes 0 to 10. The default of 5 matches the
        // five function names declared by the script.
        switch (functionId) {
            case 1:
                return 3;
            case 2:
                return 11;
            case 3:
                return 4;
            case 4:
                return 1;
            case 5:
                return 3;
            default:
                return 5;
        }
    }

    public String getParamOrVarName(int index) {
        // Index 0, and any index outside a branch's cases, falls to each inner default. For id 0
        // the five names are the five function names, ordered from id 1 to id 5. For id 4 every
        // index returns the same single name.
        switch (functionId) {
            case 1:
                switch (index) {
                    case 1:
                        return utils.d("7562636D664F626E66");
                    case 2:
                        return utils.d("626F74427373627A");
                    default:
                        return utils.d("6C667A78");
                }
            case 2:
                switch (index) {
                    case 1:
                        return utils.d("607562636D664F626E66");
                    case 2:
                        return utils.d("727666737A547573");
                    case 3:
                        return utils.d("7562636D664F626E66");
                    case 4:
                        return utils.d("65634F626E66");
                    case 5:
                        return utils.d("71627569");
                    case 6:
                        return utils.d("6563");
                    case 7:
                        return utils.d("727666737A");
                    case 8:
                        return utils.d("647673747073");
                    case 9:
                        return utils.d("626F74556A6C76");
                    case 10:
                        return utils.d("756A6E7650636B");
                    default:
                        return utils.d("6C667A78");
                }
            case 3:
                switch (index) {
                    case 1:
                        return utils.d("65634F626E66");
                    case 2:
                        return utils.d("71627569");
                    case 3:
                        return utils.d("6563");
                    default:
                        return utils.d("74726D747573");
                }
            case 4:
                return utils.d("747573");
            case 5:
                switch (index) {
                    case 1:
                        return utils.d("7562636D664F626E66");
                    case 2:
                        return utils.d("626F74427373627A");
                    default:
                        return utils.d("6C667A78");
                }
            default:
                switch (index) {
                    case 1:
                        return utils.d("7466627364694563");
                    case 2:
                        return utils.d("6679666476756654524D");
                    case 3:
                        return utils.d("6A6F6566794773706E44696273");
                    case 4:
                        return utils.d("7466627364694F6675");
                    default:
                        return utils.d("746662736469556A6C76");
                }
        }
    }

    public boolean getParamOrVarConst(int index) {
        // Every branch returns false, so no parameter or variable is const for any id or index.
        switch (functionId) {
            case 1:
                switch (index) {
                    case 1:
                        return false;
                    case 2:
                        return false;
                    default:
                        return false;
                }
            case 2:
                switch (index) {
                    case 1:
                        return false;
                    case 2:
                        return false;
                    case 3:
                        return false;
                    case 4:
                        return false;
                    case 5:
                        return false;
                    case 6:
                        return false;
                    case 7:
                        return false;
                    case 8:
                        return false;
                    case 9:
                        return false;
                    case 10:
                        return false;
                    default:
                        return false;
                }
            case 3:
                switch (index) {
                    case 1:
                        return false;
                    case 2:
                        return false;
                    case 3:
                        return false;
                    default:
                        return false;
                }
            case 4:
                return false;
            case 5:
                switch (index) {
                    case 1:
                        return false;
                    case 2:
                        return false;
                    default:
                        return false;
                }
            default:
                switch (index) {
                    case 1:
                        return false;
                    case 2:
                        return false;
                    case 3:
                        return false;
                    case 4:
                        return false;
                    default:
                        return false;
                }
        }
    }

    // Top-level script: defines the functions and publishes them on the exports object
    private static Object installFunctions(DbScriptFunction function, Context rhinoContext, Scriptable scope, Scriptable thisObject, Object[] args) {
        // Declares the script's variables before the function instances are bound. The name
        // lookups below depend on these bindings.
        ScriptRuntime.initScript(function, thisObject, rhinoContext, scope, false);
        // With FUNCTION_STATEMENT, initFunction binds each new instance in scope under the name
        // from its getFunctionName. The five must be bound before the lookups that copy them
        // further down.
        OptRuntime.initFunction(new DbScriptFunction(scope, rhinoContext, 1), FunctionNode.FUNCTION_STATEMENT, scope, rhinoContext);
        OptRuntime.initFunction(new DbScriptFunction(scope, rhinoContext, 2), FunctionNode.FUNCTION_STATEMENT, scope, rhinoContext);
        OptRuntime.initFunction(new DbScriptFunction(scope, rhinoContext, 3), FunctionNode.FUNCTION_STATEMENT, scope, rhinoContext);
        OptRuntime.initFunction(new DbScriptFunction(scope, rhinoContext, 4), FunctionNode.FUNCTION_STATEMENT, scope, rhinoContext);
        OptRuntime.initFunction(new DbScriptFunction(scope, rhinoContext, 5), FunctionNode.FUNCTION_STATEMENT, scope, rhinoContext);
        // Reads three nested properties off a named scope object and passes the result to
        // importClass. The last property name is the same string queryDatabase and executeSql
        // later look up to reach openOrCreateDatabase, so this import must run before either is
        // called.
        OptRuntime.callName(new Object[] { ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(rhinoContext, scope, utils.d("626F6573706A65")), utils.d("6562756263627466"), rhinoContext, scope), utils.d("74726D6A7566"), rhinoContext, scope), utils.d("54524D6A75664562756263627466"), rhinoContext, scope) }, "importClass", rhinoContext, scope);
        // Each setObjectProp looks up a function by name and stores it on the object named by
        // utils.d("66797170737574") under that same name. The order is ids 1, 5, 2, 4, 3, and the
        // last assignment's value becomes the script's result.
        ScriptRuntime.setObjectProp(ScriptRuntime.name(rhinoContext, scope, utils.d("66797170737574")), utils.d("746662736469556A6C76"), ScriptRuntime.name(rhinoContext, scope, utils.d("746662736469556A6C76")), rhinoContext, scope);
        ScriptRuntime.setObjectProp(ScriptRuntime.name(rhinoContext, scope, utils.d("66797170737574")), utils.d("7466627364694F6675"), ScriptRuntime.name(rhinoContext, scope, utils.d("7466627364694F6675")), rhinoContext, scope);
        ScriptRuntime.setObjectProp(ScriptRuntime.name(rhinoContext, scope, utils.d("66797170737574")), utils.d("7466627364694563"), ScriptRuntime.name(rhinoContext, scope, utils.d("7466627364694563")), rhinoContext, scope);
        ScriptRuntime.setObjectProp(ScriptRuntime.name(rhinoContext, scope, utils.d("66797170737574")), utils.d("6A6F6566794773706E44696273"), ScriptRuntime.name(rhinoContext, scope, utils.d("6A6F6566794773706E44696273")), rhinoContext, scope);
        return ScriptRuntime.setObjectProp(ScriptRuntime.name(rhinoContext, scope, utils.d("66797170737574")), utils.d("6679666476756654524D"), ScriptRuntime.name(rhinoContext, scope, utils.d("6679666476756654524D")), rhinoContext, scope);
    }

    /**
     * Delegates to the scope function searchDb, passing the question, a fixed second argument and
     * an empty third argument, and returns its result unchanged.
     */
    private static Object searchTableOne(DbScriptFunction function, Context rhinoContext, Scriptable scope, Scriptable thisObject, Object[] args) {
        Scriptable parentScope = function.getParentScope();
        // padArguments fills missing positions with undefined, so args[0] can be read even when
        // the function is called with no arguments.
        if (args.length < 1) {
            args = ScriptRuntime.padArguments(args, 1);
        }
        Object question = args[0];
        // The name searchDb is resolved in the parent scope, not in the caller's scope.
        Object ansTiku = OptRuntime.callName(new Object[] { question, utils.d("756A6C76"), "" }, "searchDb", rhinoContext, parentScope);
        return ansTiku;
    }

    /**
     * initScriptFunction sets this function's parent scope, which the body later reads through
     * getParentScope for every name lookup.
     */
    private final void initFunction1(Context rhinoContext, Scriptable scope) {
        initScriptFunction(rhinoContext, scope);
    }

    // Runs the given query (or a LIKE search that takes the keyword as a parameter) and returns {question, answer} rows
    private static Object queryDatabase(DbScriptFunction function, Context rhinoContext, Scriptable scope, Scriptable thisObject, Object[] args) {
        // All lookups below use the scope the function was defined in, so scope and thisObject
        // from the caller are ignored.
        Scriptable parentScope = function.getParentScope();
        if (args.length < 3) {
            args = ScriptRuntime.padArguments(args, 3);
        }
        Object question = args[0];
        Object tableName = args[1];
        Object queryStr = args[2];
        Object dbName = Undefined.instance;
        Object path = Undefined.instance;
        Object db = Undefined.instance;
        Object cursor = Undefined.instance;
        Object query = Undefined.instance;
        Object ansTiku = Undefined.instance;
        Object timuObj = Undefined.instance;
        Object queryArgs = null;
        // The database file name is fixed, and executeSql uses the same string. The path comes
        // from the path method of a named scope object, and the file is created with its
        // directories only when exists returns a falsy value.
        dbName = utils.d("756A6C762F6563");
        path = OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(rhinoContext, parentScope, utils.d("676A6D6674")), "path", rhinoContext, parentScope), ScriptRuntime.lastStoredScriptable(rhinoContext), dbName, rhinoContext, parentScope);
        if (!ScriptRuntime.toBoolean(OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(rhinoContext, parentScope, utils.d("676A6D6674")), "exists", rhinoContext, parentScope), ScriptRuntime.lastStoredScriptable(rhinoContext), path, rhinoContext, parentScope))) {
            OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(rhinoContext, parentScope, utils.d("676A6D6674")), "createWithDirs", rhinoContext, parentScope), ScriptRuntime.lastStoredScriptable(rhinoContext), path, rhinoContext, parentScope);
        }
        // The second argument to openOrCreateDatabase is null.
        db = OptRuntime.call2(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(rhinoContext, parentScope, utils.d("54524D6A75664562756263627466")), "openOrCreateDatabase", rhinoContext, parentScope), ScriptRuntime.lastStoredScriptable(rhinoContext), path, null, rhinoContext, parentScope);
        query = "";
        // ScriptRuntime.eq is JavaScript loose equality. A non-empty queryStr runs as given with
        // queryArgs left null. For "" the query is built around tableName, and the question is
        // bound as the only parameter.
        if (!ScriptRuntime.eq(queryStr, "")) {
            query = queryStr;
        } else {
            // tableName is concatenated into the SQL text, while the question goes through the
            // single ? placeholder. The quoted pipes join it to the fixed text on each side, so it
            // matches as a substring inside the LIKE pattern.
            query = ScriptRuntime.add(ScriptRuntime.add(ScriptRuntime.add((Object) ScriptRuntime.add(utils.d("54464D4644552172766674756A706F2D626F74786673214753504E21"), tableName), utils.d("2158494653462172766674756A706F214D4A4C462128")), "' || ? || '", rhinoContext), utils.d("2628"));
            queryArgs = OptRuntime.newArrayLiteral(new Object[] { question }, null, 0, rhinoContext, parentScope);
        }
        // Logs the final SQL text before it runs.
        OptRuntime.callName(new Object[] { query }, "log", rhinoContext, parentScope);
        cursor = OptRuntime.call2(ScriptRuntime.getPropFunctionAndThis(db, "rawQuery", rhinoContext, parentScope), ScriptRuntime.lastStoredScriptable(rhinoContext), query, queryArgs, rhinoContext, parentScope);
        // Calls a cursor method named by utils.d, on the cursor returned by rawQuery, before any
        // rows are read.
        OptRuntime.callProp0(cursor, utils.d("6E7077665570476A737475"), rhinoContext, parentScope);
        ansTiku = OptRuntime.newArrayLiteral(ScriptRuntime.emptyArgs, null, 0, rhinoContext, parentScope);
        // cmp_LT(0, n) is true only when n is greater than zero. A count of 0 skips the loop and
        // only logs a message that ends with the question.
        if (!ScriptRuntime.cmp_LT(OptRuntime.zeroObj, OptRuntime.callProp0(cursor, utils.d("6866754470766F75"), rhinoContext, parentScope))) {
            OptRuntime.callName(new Object[] { ScriptRuntime.add(utils.d("EAA399E6BB94E5B9AEE79DABE78ABFE689B13B21"), question) }, "log", rhinoContext, parentScope);
        } else {
            // A do-while is used because the cursor is already on a row when the count is
            // positive. Each pass reads columns 0 and 1 as strings into a {question, answer}
            // object. The loop then calls another cursor method and stops when it returns a falsy
            // value.
            do {
                timuObj = ScriptRuntime.newObjectLiteral(new Object[] { "question", "answer" }, new Object[] { OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(cursor, "getString", rhinoContext, parentScope), ScriptRuntime.lastStoredScriptable(rhinoContext), OptRuntime.zeroObj, rhinoContext, parentScope), OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(cursor, "getString", rhinoContext, parentScope), ScriptRuntime.lastStoredScriptable(rhinoContext), OptRuntime.oneObj, rhinoContext, parentScope) }, null, rhinoContext, parentScope);
                OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ansTiku, "push", rhinoContext, parentScope), ScriptRuntime.lastStoredScriptable(rhinoContext), timuObj, rhinoContext, parentScope);
            } while (ScriptRuntime.toBoolean(OptRuntime.callProp0(cursor, utils.d("6E70776655704F667975"), rhinoContext, parentScope)));
        }
        // Closes the cursor and then the database with the same method name. This runs after both
        // branches, so it is reached whether the result has rows or is empty.
        OptRuntime.callProp0(cursor, utils.d("646D707466"), rhinoContext, parentScope);
        OptRuntime.callProp0(db, utils.d("646D707466"), rhinoContext, parentScope);
        // An empty array means no rows matched. Otherwise the rows come back in cursor order.
        return ansTiku;
    }

    private final void initFunction2(Context rhinoContext, Scriptable scope) {
        initScriptFunction(rhinoContext, scope);
    }

    /**
     * Opens the same database file as queryDatabase and executes sqlstr as one statement. It
     * returns undefined, so no result rows come back.
     */
    private static Object executeSql(DbScriptFunction function, Context rhinoContext, Scriptable scope, Scriptable thisObject, Object[] args) {
        Scriptable parentScope = function.getParentScope();
        if (args.length < 1) {
            args = ScriptRuntime.padArguments(args, 1);
        }
        Object sqlstr = args[0];
        Object path = Undefined.instance;
        Object db = Undefined.instance;
        path = OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(rhinoContext, parentScope, utils.d("676A6D6674")), "path", rhinoContext, parentScope), ScriptRuntime.lastStoredScriptable(rhinoContext), utils.d("756A6C762F6563"), rhinoContext, parentScope);
        if (!ScriptRuntime.toBoolean(OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(rhinoContext, parentScope, utils.d("676A6D6674")), "exists", rhinoContext, parentScope), ScriptRuntime.lastStoredScriptable(rhinoContext), path, rhinoContext, parentScope))) {
            OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(rhinoContext, parentScope, utils.d("676A6D6674")), "createWithDirs", rhinoContext, parentScope), ScriptRuntime.lastStoredScriptable(rhinoContext), path, rhinoContext, parentScope);
        }
        db = OptRuntime.call2(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(rhinoContext, parentScope, utils.d("54524D6A75664562756263627466")), "openOrCreateDatabase", rhinoContext, parentScope), ScriptRuntime.lastStoredScriptable(rhinoContext), path, null, rhinoContext, parentScope);
        try {
            // toastLog shows the SQL text only after execSQL returns, so a statement that throws
            // is never shown.
            OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(db, "execSQL", rhinoContext, parentScope), ScriptRuntime.lastStoredScriptable(rhinoContext), sqlstr, rhinoContext, parentScope);
            OptRuntime.callName(new Object[] { sqlstr }, "toastLog", rhinoContext, parentScope);
        } finally {
            OptRuntime.callProp0(db, utils.d("646D707466"), rhinoContext, parentScope);
        }
        return Undefined.instance;
    }

    /**
     * Same setup as initFunction1, giving this instance the parent scope that executeSql reads.
     */
    private final void initFunction3(Context rhinoContext, Scriptable scope) {
        initScriptFunction(rhinoContext, scope);
    }

    // Difference between the first char code of the argument and that of a fixed reference string
    private static Object charCodeDifference(DbScriptFunction function, Context rhinoContext, Scriptable scope, Scriptable thisObject, Object[] args) {
        // The result is the first character code of text minus the first character code of the
        // fixed reference string. If text starts with a character whose code is 3 above the
        // reference's, the result is 3.0. An empty text gives NaN from charCodeAt, and so NaN
        // overall.
        Scriptable parentScope = function.getParentScope();
        if (args.length < 1) {
            args = ScriptRuntime.padArguments(args, 1);
        }
        Object text = args[0];
        // Both char codes go through toNumber, and the difference is boxed with wrapDouble, so the
        // result is always a JavaScript number.
        return OptRuntime.wrapDouble(ScriptRuntime.toNumber(OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(text, "charCodeAt", rhinoContext, parentScope), ScriptRuntime.lastStoredScriptable(rhinoContext), OptRuntime.zeroObj, rhinoContext, parentScope)) - ScriptRuntime.toNumber(OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(utils.d("42"), "charCodeAt", rhinoContext, parentScope), ScriptRuntime.lastStoredScriptable(rhinoContext), OptRuntime.zeroObj, rhinoContext, parentScope)));
    }

    /**
     * Same setup as initFunction1, for id 4.
     */
    private final void initFunction4(Context rhinoContext, Scriptable scope) {
        initScriptFunction(rhinoContext, scope);
    }

    /**
     * Same as searchTableOne except for the fixed second argument passed to searchDb, which is a
     * different string. The result is again returned unchanged.
     */
    private static Object searchTableTwo(DbScriptFunction function, Context rhinoContext, Scriptable scope, Scriptable thisObject, Object[] args) {
        Scriptable parentScope = function.getParentScope();
        if (args.length < 1) {
            args = ScriptRuntime.padArguments(args, 1);
        }
        Object question = args[0];
        Object ansTiku = OptRuntime.callName(new Object[] { question, utils.d("756A6C764F6675"), "" }, "searchDb", rhinoContext, parentScope);
        return ansTiku;
    }

    /**
     * Same setup as initFunction1, for id 5.
     */
    private final void initFunction5(Context rhinoContext, Scriptable scope) {
        initScriptFunction(rhinoContext, scope);
    }
}
