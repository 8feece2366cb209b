/*
 * Computes code-completion proposals for a MongoDB shell editor from the text left of the caret.
 * computeCompletionProposals takes the identifier prefix before the caret. When a dot precedes
 * that prefix, receiverBefore scans backwards with matchingOpen, identifierStart and isDatabase to
 * classify the expression before the dot, and that class picks the list of names to offer;
 * otherwise the global names are offered. Each request stores its outcome in errorMessage, which
 * getErrorMessage reports afterwards, so it reflects only the latest call.
 */
package t3.utils.mongodb.megashell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ContextInformationValidator;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;

import t3.dataman.gui.megashell.MegaShell;
import t3.utils.JavaScript;

/**
 * Content assist for shell scripts: proposes collections and methods as the user types.
 * After "db." it proposes the collections of the shell's current database and the database
 * methods; after a collection (db.coll., db['coll'], db.getCollection(...)) the collection
 * methods; after find(...) or aggregate(...) and the cursor methods the cursor methods; elsewhere
 * the shell's global names.
 */
public class MegaShellContentAssistProcessor implements IContentAssistProcessor {

    /**
     * Kind of expression before the dot: DATABASE offers collection names plus database methods,
     * COLLECTION and CURSOR each offer one method list, NONE offers nothing.
     */
    private enum Receiver {
        DATABASE, COLLECTION, CURSOR, NONE
    }

    /**
     * Offered after the collection names, in this order; receiverBefore also treats calls of
     * getCollection and getSiblingDB as collection and database receivers.
     */
    private static final List<String> DATABASE_METHODS = Arrays.asList("adminCommand", "aggregate",
            "createCollection", "createUser", "createView", "currentOp", "dropDatabase", "dropUser", "getCollection",
            "getCollectionInfos", "getCollectionNames", "getMongo", "getName", "getProfilingStatus", "getRoles",
            "getSiblingDB", "getUsers", "hello", "hostInfo", "killOp", "listCommands", "runCommand", "serverStatus",
            "setProfilingLevel", "stats", "version", "watch");

    private static final List<String> COLLECTION_METHODS = Arrays.asList("aggregate", "bulkWrite", "count",
            "countDocuments", "createIndex", "createIndexes", "dataSize", "deleteMany", "deleteOne", "distinct", "drop",
            "dropIndex", "dropIndexes", "estimatedDocumentCount", "explain", "find", "findOne", "findOneAndDelete",
            "findOneAndReplace", "findOneAndUpdate", "getDB", "getFullName", "getIndexes", "getName", "insertMany",
            "insertOne", "mapReduce", "renameCollection", "replaceOne", "stats", "storageSize", "totalIndexSize",
            "updateMany", "updateOne", "validate", "watch");

    /**
     * Also used by receiverBefore: a call of any of these names, like limit(5), counts as a
     * cursor, so chained calls keep getting cursor proposals.
     */
    private static final List<String> CURSOR_METHODS = Arrays.asList("allowDiskUse", "batchSize", "close",
            "collation", "comment", "count", "explain", "forEach", "hasNext", "hint", "itcount", "limit", "map",
            "max", "maxTimeMS", "min", "next", "pretty", "projection", "readPref", "size", "skip", "sort", "toArray");

    /** The shell's global names; those ending in "(" are functions. */
    private static final List<String> GLOBALS = Arrays.asList("db", "BinData(", "EJSON", "ISODate(", "NumberDecimal(",
            "NumberInt(", "NumberLong(", "ObjectId(", "Timestamp(", "UUID(", "load(", "print(", "printjson(",
            "show(", "sleep(", "use(");

    /**
     * Asked for collection names on every request whose receiver is the database, so the proposals
     * follow the shell's current database.
     */
    private final MegaShell megaShell;
    /**
     * Set by every call of computeCompletionProposals: null when there are proposals, otherwise a
     * message.
     */
    private String errorMessage;

    /**
     * @param megaShell the shell whose current database gives the collection names
     */
    public MegaShellContentAssistProcessor(MegaShell megaShell) {
        this.megaShell = megaShell;
    }

    @Override
    public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset) {
        String text;
        try {
            // Only the text before the caret is examined; a bad offset yields no proposals and the
            // exception message as the error.
            text = viewer.getDocument().get(0, offset);
        } catch (BadLocationException e) {
            errorMessage = e.getMessage();
            return new ICompletionProposal[0];
        }
        int prefixStart = offset;
        // For "db.coll.fi" at offset 10, prefixStart stops at 8 and the prefix is "fi"; an empty
        // prefix matches every name.
        while (prefixStart > 0 && isIdentifierPart(text.charAt(prefixStart - 1))) {
            prefixStart--;
        }
        String prefix = text.substring(prefixStart, offset);
        List<ICompletionProposal> proposals = new ArrayList<>();
        // Member completion needs the dot right before the prefix, so in "db. fi" the space sends
        // the request to the globals branch.
        if (prefixStart > 0 && text.charAt(prefixStart - 1) == '.') {
            int dot = prefixStart - 1;
            switch (receiverBefore(text, dot)) {
            case DATABASE:
                for (String collection : megaShell.getCollectionNames()) {
                    if (!matches(collection, prefix)) {
                        continue;
                    }
                    if (JavaScript.isValidJavaScriptVariableName(collection)) {
                        // Replaces only the typed prefix and leaves the caret after the inserted
                        // name.
                        proposals.add(new CompletionProposal(collection, prefixStart, prefix.length(),
                                collection.length()));
                    } else {
                        // db.my-coll is no valid JavaScript: the dot becomes an index, db['my-coll'].
                        String index = "[" + JavaScript.convertToObjectIndexValue(collection) + "]";
                        // The replacement starts at the dot and spans offset - dot characters, so
                        // for "db.my" the three characters ".my" are replaced, while the plain
                        // collection name is the display string.
                        proposals.add(new CompletionProposal(index, dot, offset - dot, index.length(), null,
                                collection, null, null));
                    }
                }
                // Added after the collections, so both kinds appear after "db.".
                addMethods(proposals, DATABASE_METHODS, prefix, prefixStart);
                break;
            case COLLECTION:
                addMethods(proposals, COLLECTION_METHODS, prefix, prefixStart);
                break;
            case CURSOR:
                addMethods(proposals, CURSOR_METHODS, prefix, prefixStart);
                break;
            // Unknown receiver: no proposals, and errorMessage then reports that none are
            // available.
            default:
                break;
            }
        } else {
            // Function globals are inserted with empty parentheses and the caret between them:
            // prefix "Obj" gives ObjectId() with the caret at prefixStart + 9.
            for (String global : GLOBALS) {
                boolean function = global.endsWith("(");
                String name = function ? global.substring(0, global.length() - 1) : global;
                if (matches(name, prefix)) {
                    String replacement = function ? name + "()" : name;
                    proposals.add(new CompletionProposal(replacement, prefixStart, prefix.length(),
                            function ? name.length() + 1 : name.length(), null, replacement, null, null));
                }
            }
        }
        errorMessage = proposals.isEmpty() ? "No completions available." : null;
        return proposals.toArray(new ICompletionProposal[0]);
    }

    /**
     * Each method is inserted with empty parentheses and the caret between them, since the cursor
     * position is method.length() + 1; for example "fi" becomes find() with the caret at
     * prefixStart + 5. Matching names are added in list order.
     */
    private static void addMethods(List<ICompletionProposal> proposals, List<String> methods, String prefix,
            int prefixStart) {
        for (String method : methods) {
            if (matches(method, prefix)) {
                String replacement = method + "()";
                proposals.add(new CompletionProposal(replacement, prefixStart, prefix.length(), method.length() + 1,
                        null, replacement, null, null));
            }
        }
    }

    private static boolean matches(String name, String prefix) {
        // Case-insensitive test using the root locale, so results don't depend on the default
        // locale; "FI" matches find and findOne.
        return name.toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT));
    }

    private static boolean isIdentifierPart(char c) {
        // Character.isLetterOrDigit accepts Unicode letters and digits, not only ASCII.
        return Character.isLetterOrDigit(c) || c == '_' || c == '$';
    }

    /**
     * What the expression that ends just before the dot is: the database (db,
     * db.getSiblingDB(...)), a collection (db.coll, db['coll'], db.getCollection(...)), a cursor
     * (a call of find, aggregate or a cursor method) or something else.
     */
    private static Receiver receiverBefore(String text, int dot) {
        // Whitespace before the dot is skipped, so "db ." still finds db; if only whitespace
        // precedes the dot, the result is NONE.
        int end = skipSpaceBackwards(text, dot);
        if (end == 0) {
            return Receiver.NONE;
        }
        char last = text.charAt(end - 1);
        if (last == ')' || last == ']') {
            // For db.coll.find({a: 1}). the ')' is matched back to the '(' after find, and the
            // name before that '(' decides the result.
            int open = matchingOpen(text, end - 1);
            if (open < 0) {
                return Receiver.NONE;
            }
            if (last == ']') {
                return isDatabase(text, open) ? Receiver.COLLECTION : Receiver.NONE;
            }
            // The name must touch the '(': identifierStart skips no whitespace, so "find (x)"
            // gives an empty name and NONE.
            int nameStart = identifierStart(text, open);
            String method = text.substring(nameStart, open);
            if (method.equals("getCollection")) {
                return Receiver.COLLECTION;
            }
            if (method.equals("getSiblingDB")) {
                return Receiver.DATABASE;
            }
            // aggregate counts as a cursor whether it is called on a collection or on db.
            return method.equals("find") || method.equals("aggregate") || CURSOR_METHODS.contains(method)
                    ? Receiver.CURSOR : Receiver.NONE;
        }
        int nameStart = identifierStart(text, end);
        if (nameStart == end) {
            return Receiver.NONE;
        }
        String name = text.substring(nameStart, end);
        // True only when a dot directly precedes the name, so the db in "x.db" is not taken as the
        // database.
        boolean member = nameStart > 0 && text.charAt(nameStart - 1) == '.';
        if (name.equals("db") && !member) {
            return Receiver.DATABASE;
        }
        // For "db.coll" the name is coll, its dot sits at 2, and isDatabase finds db before it,
        // giving COLLECTION; deeper chains such as a.db.coll give NONE.
        return member && isDatabase(text, nameStart - 1) ? Receiver.COLLECTION : Receiver.NONE;
    }

    /** True if the text before the index (a dot or a '[') ends with the name db. */
    private static boolean isDatabase(String text, int index) {
        // Whitespace before the dot or '[' is allowed, as in db ['c'], but the db must not itself
        // follow a dot.
        int end = skipSpaceBackwards(text, index);
        int start = identifierStart(text, end);
        return text.substring(start, end).equals("db") && (start == 0 || text.charAt(start - 1) != '.');
    }

    private static int skipSpaceBackwards(String text, int end) {
        int i = end;
        while (i > 0 && Character.isWhitespace(text.charAt(i - 1))) {
            i--;
        }
        return i;
    }

    private static int identifierStart(String text, int end) {
        int i = end;
        while (i > 0 && isIdentifierPart(text.charAt(i - 1))) {
            i--;
        }
        return i;
    }

    /** The index of the bracket that opens the one at close, or -1. */
    private static int matchingOpen(String text, int close) {
        // Only brackets of the same kind are counted; brackets of the other kind are ignored.
        char closing = text.charAt(close);
        char opening = closing == ')' ? '(' : '[';
        int depth = 0;
        // The scan starts at close itself, so the first step makes depth 1; in "f(a(b))" with
        // close 6, the '(' at 3 brings depth back to 1 and the '(' at 1 to 0, returning 1.
        for (int i = close; i >= 0; i--) {
            char c = text.charAt(i);
            if (c == closing) {
                depth++;
            } else if (c == opening && --depth == 0) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset) {
        // No context information is ever offered.
        return new IContextInformation[0];
    }

    @Override
    public char[] getCompletionProposalAutoActivationCharacters() {
        // Typing a dot opens the assist, which is the case where member proposals are computed.
        return new char[] { '.' };
    }

    @Override
    public char[] getContextInformationAutoActivationCharacters() {
        return new char[0];
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public IContextInformationValidator getContextInformationValidator() {
        return new ContextInformationValidator(this);
    }
}
