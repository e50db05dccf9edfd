/*
 * Checks ICollection.filter against one fixed document holding a string, a number, a list and a
 * nested object. The tests cover null and empty filters, equality across number types, dotted
 * paths, matching against list elements, combined comparison operators, regular expressions, $or
 * and $and, and the stream form, which keeps only the matches and keeps their order.
 */
package com.galbeno.monster.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;

/** The query matcher every find, index re-check, router and $match stage rests on. */
public class FilterTest {

    private final Document doc = Document.parse("{\"name\":\"Ann\",\"age\":30,\"tags\":[\"x\",\"y\"],\"address\":{\"city\":\"Leeds\"}}");

    private boolean matches(String filter) {
        return ICollection.filter(doc, Document.parse(filter));
    }

    @Test
    public void emptyAndPlainValues() {
        assertTrue(ICollection.filter(doc, null));
        assertTrue(matches("{}"));
        // 30.0 matches the stored 30, so numbers are compared by value and not by their Java type.
        assertTrue(matches("{\"age\":30.0}"));
        assertFalse(matches("{\"age\":31}"));
        // Dotted keys reach into nested documents, and every key in the filter must hold.
        assertTrue(matches("{\"address.city\":\"Leeds\",\"name\":\"Ann\"}"));
        assertFalse(matches("{\"address.city\":\"Leeds\",\"name\":\"Bob\"}"));
        // A plain value matches a list field when any element equals it.
        assertTrue(matches("{\"tags\":\"y\"}"));
        assertFalse(matches("{\"tags\":\"z\"}"));
        // An absent field never equals a given value.
        assertFalse(matches("{\"missing\":\"z\"}"));
    }

    @Test
    public void operatorsPatternsAndLogic() {
        // Two operators on one field must both hold: 30 is above 20 and below 40.
        assertTrue(matches("{\"age\":{\"$gt\":20,\"$lt\":40}}"));
        assertFalse(matches("{\"age\":{\"$gt\":20,\"$lt\":25}}"));
        assertFalse("an operator that throws is no match", matches("{\"name\":{\"$gt\":1}}"));
        // Pattern objects cannot come out of JSON parsing, so these filters are built directly.
        assertTrue(ICollection.filter(doc, new Document("name", Pattern.compile("^A"))));
        assertFalse(ICollection.filter(doc, new Document("name", Pattern.compile("^B"))));
        // A pattern never matches an absent field, even one that would match any text.
        assertFalse(ICollection.filter(doc, new Document("missing", Pattern.compile(".*"))));
        assertTrue(matches("{\"$or\":[{\"name\":\"Bob\"},{\"age\":30}]}"));
        assertFalse(matches("{\"$or\":[{\"name\":\"Bob\"},{\"age\":31}]}"));
        assertFalse(matches("{\"$and\":[{\"name\":\"Ann\"},{\"age\":31}]}"));
    }

    @Test
    public void streamFilterKeepsOnlyMatches() {
        List<Object> kept = ICollection.filter(Document.parse("{\"n\":{\"$gt\":1}}"),
                Stream.of(new Document("n", 1L), new Document("n", 2L), new Document("n", 3L)), new Document())
                .map(d -> d.get("n")).collect(Collectors.toList());
        // Only 2 and 3 are above 1, and they come out in input order.
        assertEquals(Arrays.asList(2L, 3L), kept);
    }
}
