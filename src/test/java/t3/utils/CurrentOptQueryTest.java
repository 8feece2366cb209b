/*
 * Checks the currentOp command document that CurrentOptQuery.toCommand builds from the filters set
 * on it. Each test sets filters on a fresh query, then compares the returned DBObject, or one
 * field of it, with the expected value. The database and collection filters share the ns field,
 * and operation types collect in one $in list.
 */
package t3.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

/**
 * The currentOp command CurrentOptQuery builds from the task monitor's filters.
 */
class CurrentOptQueryTest {

    @Test
    void noFilterAsksForTheActiveOperationsOnly() {
        assertEquals(new BasicDBObject("currentOp", 1), new CurrentOptQuery().toCommand());
    }

    @Test
    void showAllIgnoresEveryOtherFilter() {
        CurrentOptQuery query = new CurrentOptQuery();
        query.databaseEquals("shop");
        query.secsRunningMin(5);
        query.withOpInsert();
        query.showAll(true);
        // showAll(true) is called last, yet it still wins: the database, secs_running and op
        // filters set before it leave no trace in the command.
        assertEquals(new BasicDBObject("currentOp", 1).append("$all", true), query.toCommand());
    }

    @Test
    void databaseFilterMatchesItsOwnNamespacesOnly() {
        CurrentOptQuery query = new CurrentOptQuery();
        query.databaseEquals("a-b");
        Pattern ns = (Pattern) query.toCommand().get("ns");
        assertTrue(ns.matcher("a-b.orders").find());
        assertTrue(ns.matcher("a-b.$cmd").find());
        // find() accepts a match anywhere in the text, so rejecting a-bc.orders and xa-b.orders
        // shows the pattern is anchored to the whole database name and its dot.
        assertFalse(ns.matcher("a-bc.orders").find());
        assertFalse(ns.matcher("xa-b.orders").find());

        query.databaseEquals("a.b");
        assertFalse(((Pattern) query.toCommand().get("ns")).matcher("aXb.orders").find());
    }

    @Test
    void collectionFilterNeedsTheDatabaseAndMatchesTheWholeNamespace() {
        CurrentOptQuery query = new CurrentOptQuery();
        query.collectionEquals("orders");
        assertFalse(query.toCommand().containsField("ns"));
        query.databaseEquals("shop");
        // With both names set, ns is the exact string shop.orders rather than a Pattern.
        assertEquals("shop.orders", query.toCommand().get("ns"));
    }

    @Test
    void slowAndOperationTypeFiltersCombine() {
        CurrentOptQuery query = new CurrentOptQuery();
        query.secsRunningMin(3);
        query.withOpNone();
        query.withOpUpdate();
        query.withOpInsert();
        query.withOpQuery();
        query.withOpGetMore();
        query.withOpRemove();
        query.withOpKillCursors();
        // query is added a second time, but the expected list holds it once, at the place of its
        // first call.
        query.withOpQuery();
        DBObject command = query.toCommand();
        assertEquals(new BasicDBObject("$gte", 3), command.get("secs_running"));
        assertEquals(List.of("none", "update", "insert", "query", "getmore", "remove", "killcursors"),
                ((DBObject) command.get("op")).get("$in"));
    }
}
