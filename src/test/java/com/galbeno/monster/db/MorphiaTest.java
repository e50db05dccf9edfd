/*
 * Maps a `Person` entity through a `Datastore` built on the shared node client, then saves,
 * queries, updates, replaces, deletes and indexes people, and reads raw documents to check how
 * fields are stored. The steps run in one sequence over the same "people" collection, so each
 * assertion depends on what the earlier steps left there. At the end only Bob remains.
 */
package com.galbeno.monster.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.galbeno.morphia.Datastore;
import com.galbeno.morphia.FindOptions;
import com.galbeno.morphia.Morphia;
import com.galbeno.morphia.annotations.Entity;
import com.galbeno.morphia.annotations.Field;
import com.galbeno.morphia.annotations.Id;
import com.galbeno.morphia.annotations.Index;
import com.galbeno.morphia.annotations.Indexes;
import com.galbeno.morphia.annotations.PostLoad;
import com.galbeno.morphia.annotations.Property;
import com.galbeno.morphia.annotations.Transient;

import java.util.List;

import org.junit.Test;

public class MorphiaTest extends NodeTestBase {

    /**
     * The index names the stored key "town", not the Java field `city`, so `ensureIndexes` should
     * produce an index called "town_1".
     */
    @Entity(value = "people", noClassnameStored = true)
    @Indexes(@Index(fields = @Field("town")))
    public static class Person {
        @Id String id;
        String name;
        // Stored as "town", but queries below filter on the Java name "city", so the mapper has to
        // translate the name in both directions.
        @Property("town") String city;
        @Transient String note;
        @Transient boolean loaded;

        public Person() {
        }

        Person(String name, String city, String note) {
            this.name = name;
            this.city = city;
            this.note = note;
        }

        // The test checks `loaded` after a find, which shows this hook ran on an entity that came
        // back with `note` still null.
        @PostLoad
        void onLoad() {
            loaded = true;
        }
    }

    @Test
    public void mapsEntitiesThroughANode() throws Exception {
        System.setProperty("dbLoc", dataDir.getPath());
        Morphia morphia = new Morphia();
        morphia.mapPackage("com.galbeno.monster.db");
        Datastore ds = morphia.createDatastore(client, "morphia");
        assertSame(client, ds.getMonsterDB());

        // The lower-case "paris" for Cid lets the case-insensitive queries match two people while
        // the exact-match query matches none.
        Person ann = ds.save(new Person("Ann", "Paris", "kept out"));
        Person bob = ds.save(new Person("Bob", "London", null));
        ds.save(new Person("Cid", "paris", null));
        assertNotNull(ann.id);

        // the stored document: @Id as _id, @Property under its name, @Transient left out
        client.useCollection("people");
        // Reads through the raw client, which bypasses the mapper, so the entity id has to be
        // looked up as `_id`.
        Document stored = client.find(new Document("_id", ann.id)).first();
        assertEquals("Paris", stored.getString("town"));
        assertFalse(stored.containsKey("city") || stored.containsKey("note") || stored.containsKey("id"));

        Person got = ds.find(Person.class, "name", "Ann").get();
        assertEquals(ann.id, got.id);
        assertEquals("Paris", got.city);
        assertNull(got.note);
        assertTrue(got.loaded);

        // Ann ("Paris") and Cid ("paris") match. A limit of 1 cuts the result to one, and the
        // exact value "PARIS" matches neither.
        List<Person> parisians = ds.find(Person.class).field("city").equalsIgnoreCase("PARIS").asList();
        assertEquals(2, parisians.size());
        assertEquals(1, ds.find(Person.class).field("city").equalsIgnoreCase("PARIS").asList(new FindOptions().limit(1)).size());
        assertNull(ds.find(Person.class, "city", "PARIS").get());

        // Both Paris entries become Rome, and Bob's London is left as it was.
        ds.update(ds.createQuery(Person.class).field("city").equalsIgnoreCase("paris"),
                ds.createUpdateOperations(Person.class).set("city", "Rome"));
        assertEquals(2, ds.find(Person.class, "city", "Rome").asList().size());
        assertEquals("London", ds.find(Person.class, "name", "Bob").get().city);

        // The new `Person` carries no id, yet the result keeps Bob's id, so the matched document
        // is replaced in place.
        Person replaced = ds.replace(ds.find(Person.class, "name", "Bob"), new Person("Bob", "Oslo", null));
        assertEquals(bob.id, replaced.id);
        assertEquals("Oslo", ds.find(Person.class, "name", "Bob").get().city);

        Person deleted = ds.findAndDelete(ds.find(Person.class, "name", "Cid"));
        assertEquals("Cid", deleted.name);
        assertNull(ds.find(Person.class, "name", "Cid").get());

        // After Cid's and Ann's deletions, Bob alone is left, which gives the count of 1.
        ds.delete(ann);
        assertNull(ds.find(Person.class, "name", "Ann").get());
        assertEquals(1, ds.find(Person.class).asList().size());

        ds.ensureIndexes();
        client.useCollection("people");
        boolean indexed = false;
        // OR-ing each name check means the "town_1" index counts wherever it sits in the list.
        for (Document index : client.listIndexes()) {
            indexed |= "town_1".equals(index.getString("name"));
        }
        assertTrue(indexed);
    }
}
