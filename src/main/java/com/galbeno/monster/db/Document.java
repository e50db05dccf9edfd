/*
 * Wraps an insertion-ordered map as a JSON-style document. Gson trees become plain Java values
 * (Long or Double numbers, LinkedHashMap objects, ArrayList arrays), dotted paths are read and
 * written through nested maps and lists, and the content is written back out as JSON, XML or CSV.
 * Typed getters coerce whatever is stored, while get hands out nested maps as Documents over the
 * same storage. translate$ and translateFn$ form a small evaluator for "$path" references and
 * "$function" operators. Aggregate operators run in stages picked by a name suffix: plain to
 * evaluate, "Map" to fold into an accumulator document, "Finalize" to read the result. applyUpdate
 * applies $set and $push amendments in place, and many methods print exceptions and return null or
 * a default instead of throwing.
 */
package com.galbeno.monster.db;

import com.galbeno.identiza.db.Node;
import com.galbeno.identiza.entity.resolve.metadata.ITable;
import com.galbeno.monster.geo.GeoType;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.json.XML;

/**
 * The Map methods delegate to mapObject with changes: put goes through append, so Gson values are
 * converted and the document itself comes back; get wraps nested maps, and maps inside lists, as
 * Documents; clear swaps in a new backing map.
 */
public class Document implements Map, Serializable {
    private static final long serialVersionUID = -8864859272192654343L;


    /**
     * Backing storage for every member. Document(Object), given another Document or a Map, adopts
     * that map itself, and get builds its Documents the same way, so several Documents can read
     * and write one map.
     */
    Map mapObject;

    /**
     * Builds a one-member document; a Gson value is converted as append does, and a failure is
     * printed, leaving the document without that member.
     */
    public Document(String key,Object value) {
        try {
            mapObject = new LinkedHashMap<>();
            this.append(key,value);
        }
        catch(Exception e)
        {e.printStackTrace();}
    }

    public Document() {
        mapObject = new LinkedHashMap<>();
    }

    /**
     * Picks the source by runtime type, testing Document before Map because a Document is also a
     * Map. A JsonObject or a JSON object string is converted member by member; a Document or Map
     * is adopted without copying, so later edits show up on both sides; a Map.Entry is stored raw.
     * Any other type leaves the document empty.
     */
    public Document(Object object) {
        try{
        mapObject=new LinkedHashMap<>();
        if (object instanceof JsonObject) {
            this.putAll((JsonObject)object);
        } else if (object instanceof Document) {
            mapObject=((Document) object).mapObject;
        } else if (object instanceof Map) {
           mapObject=(Map)object;
        } else if (object instanceof Map.Entry) {
                mapObject.put(((Map.Entry) object).getKey(), ((Map.Entry) object).getValue());
        } else if (object instanceof String) {
            JsonParser parser = new JsonParser();
            // Text that parses to an array or a primitive fails this cast; the exception is
            // printed and the document stays empty.
            JsonObject json = (JsonObject) parser.parse((String)object);
            this.putAll(json);
        }
    }
        catch(Exception e)
        { e.printStackTrace();}
    }

    /**
     * Chosen when the argument's static type is a Map, as in getAsDocument: the top-level entries
     * are copied through putAll(Map) into a new map, while nested values are still the caller's
     * objects.
     */
    public Document(Map<String, Object> values)
    {
        try{
            mapObject = new LinkedHashMap<>();
            this.putAll(values);
        }
        catch(Exception e)
        {e.printStackTrace();}
    }

    /**
     * Implementation of the writeObject method
     *
     * @param oos the stream to output the Document to.
     * @exception IOException required by interface
     */
    private void writeObject( ObjectOutputStream oos )
            throws IOException
    {
        // The default step writes mapObject itself; the JSON text from toString follows so
        // readObject can re-append the members in their parsed forms.
        oos.defaultWriteObject();
        oos.writeObject( this.toString() );
    }

    /**
     * Implementation of the readObject method
     *
     * @param ois the stream to read the Document from.
     * @exception IOException required by interface
     * @exception ClassNotFoundException required by interface
     */
    private void readObject( ObjectInputStream ois )
            throws ClassNotFoundException, IOException
    {
        ois.defaultReadObject();

        // The JSON written by writeObject is parsed and appended over the map that
        // defaultReadObject restored, so each top-level member ends up in its JSON form: integral
        // numbers as Long, others as Double, objects as LinkedHashMap, arrays as ArrayList.
        String json = (String)ois.readObject();
        JsonParser parser = new JsonParser();
        JsonObject jsonObject = (JsonObject) parser.parse(json);
        this.putAll(jsonObject);
    }



    /**
     * Formats in the JVM's default time zone with no zone suffix or milliseconds, so 10:00:00
     * local time on 2021-03-05 gives "2021-03-05T10:00:00"; null gives an empty string.
     */
    public static String toISO8601UTC(Date date) {
        if(date!=null) {
            TimeZone tz = TimeZone.getDefault();
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            df.setTimeZone(tz);
            return df.format(date);
        }
        else
            return "";
    }



    /**
     * Strings are tried first with the same pattern and zone as toISO8601UTC, then with the legacy
     * Date.parse; an unreadable string is printed and gives null. A Date passes through, and any
     * other type, null included, gives null.
     */
    public static Date fromISO8601UTC(Object value) {
        TimeZone tz = TimeZone.getDefault();
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        df.setTimeZone(tz);
        if(value instanceof String) {
            String dateStr=(String) value;
            // DateFormat.parse reads from the start and ignores what follows, so
            // "2021-03-05T10:00:00.123Z" parses as 10:00:00 local time, dropping the milliseconds
            // and the Z.
            try {            return df.parse(dateStr);}
            catch(Exception e){                }
            try {
                return new Date(Date.parse(dateStr));
            }catch(Exception e2){
                System.out.println("Date could not be interpreted: "+dateStr);
                return null; }
        }
        else if(value instanceof Date) {
            return (Date)value;
        }
        else
            return null;
    }

    /**
     * Builds a Gson tree from plain Java values, recursing into lists, sets, Documents and maps.
     * Types with no branch here become JSON null, and an exception such as a non-String map key
     * makes the whole result null.
     */
    private static JsonElement toJsonElement(Object value) {
        try {
            if (value == null)
                return new JsonNull();
            else if(value instanceof String)
                return new JsonPrimitive((String) value);
            else if(value instanceof Boolean)
                return new JsonPrimitive((Boolean) value);
            else if(value instanceof Number)
                return new JsonPrimitive((Number) value);
            else if(value instanceof Character)
                return new JsonPrimitive((Character) value);
            else if(value instanceof Date) {
                Date date = (Date) value;
                // A Date becomes whole epoch seconds, so milliseconds are dropped.
                return new JsonPrimitive(date.toInstant().getEpochSecond());
            }
            else if(value instanceof List|| value instanceof Set) {
                JsonArray array = new JsonArray();
                for (Object item : (java.util.Collection) value) {
                    array.add(toJsonElement(item));
                }
                return array;
            }
            else if(value instanceof Document) {
                JsonObject object = new JsonObject();
                // Reading through get means nested maps arrive as Documents and take this branch
                // again.
                for(String key: ((Document) value).keyString()){
                        Object item=((Document) value).get(key);
                    object.add(key, toJsonElement(item));
                }
                return object;
            }
            else if(value instanceof Map) {
                JsonObject object = new JsonObject();
                for (Object key : ((Map) value).keySet()) {
                    Object item=((Map) value).get(key);
                    object.add((String) key, toJsonElement(item));
                }
                return object;
            }
            else if (value instanceof JsonPrimitive) {
                    return (JsonPrimitive)value;
            }
            //default is JSON null above
        }
        catch(Exception e) {
            e.printStackTrace();
            return null;
        }
        return new JsonNull();
    }


    /**
     * JSON primitives become String, Boolean, Long or Double, and JSON objects and arrays become
     * LinkedHashMap and ArrayList trees; other values, maps and Documents included, are stored as
     * given. In a LinkedHashMap an existing key keeps its position when overwritten. Returns this
     * document for chaining, or null after a printed failure.
     */
    public Document append(String key,Object value) {
        try {
            // A JsonNull matches none of the inner branches, so the key is neither added nor
            // cleared.
            if (value instanceof JsonElement) {
                if (value instanceof JsonPrimitive) {
                    mapObject.put(key, jsonPrimitiveToObject((JsonPrimitive) value));
                } else if (value instanceof JsonObject) {
                    mapObject.put(key, jsonObjectToObject((JsonObject) value));
                } else if (value instanceof JsonArray) {
                    mapObject.put(key, jsonObjectToObject((JsonArray) value));
                }
            }
            else
                mapObject.put(key,value);
            return this;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each member goes through append, so the whole tree is converted; a null argument adds
     * nothing.
     */
    public void putAll(JsonObject value)
    {
        try {
            if (value != null) {
                for (Object key : value.keySet()) {
                    Object item = value.get((String) key);
                    this.append((String) key, item);
                }
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Only String keys and byte[] keys are copied; entries with other key types are skipped.
     */
    public void putAll(Map value)
    {
        try {
            if (value != null) {
                for (Object key : value.keySet()) {
                    Object item = value.get(key);
                    if (key instanceof String)
                        this.append((String) key, item);
                    else if (key instanceof byte[])
                        this.append(new String((byte[]) key), item);
                }
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public boolean containsKey(Object member)
    {
        return mapObject.containsKey(member);
    }

    public boolean containsProjection(String member)
    {
        return containsProjection(mapObject, member);
    }

    /**
     * Walks one dot-separated segment per call and only descends into Map values, so a path
     * through a list, such as "items.0.name", reports false.
     */
    private boolean containsProjection(Map doc, String member)
    {
        // A limit of 2 splits at the first dot only: "a.b.c" gives "a" and "b.c", and the
        // recursive call handles the remainder.
        String[] parts=member.split("\\.",2);
        if(parts.length==0)
            return false;
        else if(parts.length==1)
            return doc.containsKey(parts[0]);
        else {
            if(doc.containsKey(parts[0]) && doc.get(parts[0]) instanceof Map)
                return containsProjection((Map)doc.get(parts[0]), parts[1]);
            else
                return false;
        }
    }

    public Object getProjection(String member)
    {
        return getProjection(mapObject, member);
    }

    /**
     * On a map, a dotted path descends key by key and a missing key gives null. On a list, a
     * numeric first segment selects an element; a non-numeric segment, or an index that fails, is
     * applied to each element instead. Values other than maps and lists give null.
     */
    private Object getProjection(Object doc, String member) {
        String[] parts = member.split("\\.", 2);
        if (doc instanceof Map) {
            if (parts.length == 0) {
                return null;
            } else if (parts.length == 1) {
                return ((Map) doc).get(parts[0]);
            } else {
                if (((Map) doc).containsKey(parts[0]))
                    return getProjection(((Map) doc).get(parts[0]), parts[1]);
                else
                    return null;
            }
        } else if (doc instanceof List) {
            try {
                // "tags.1" on a list ["a","b"] gives "b"; a map element picked by a bare index is
                // returned as a Document sharing that element's map.
                int pos = Integer.parseInt(parts[0]);
                Object obj=((List) doc).get(pos);
                if(parts.length==1)
                {
                    if(obj instanceof Map)
                        return new Document(obj);
                    else
                        return obj;
                }
                else if(parts.length==2)
                {
                    return getProjection(obj,parts[1]);
                }
                else
                    return null;
            } catch (Exception e) {
                //write each indexed member of the array out as an item in a new array:
                List out=new ArrayList();
                // For [{"n":1},{"n":2}] and "n" the result is [1,2]. Only parts[0] is applied to
                // each element, and a map element without that member contributes null.
                for(Object inner:(List)doc)
                {
                    if(inner instanceof Document)
                        out.add(((Document) inner).get(parts[0]));
                    else
                        out.add(getProjection(inner,parts[0]));
                }
                return out;
            }
        }
        else
            return null;
    }

    /**
     * Runs the recursive walk over mapObject; its return mixes the previous value from Map.put or
     * List.set with false when a path is missing or nothing was replaced.
     */
    public Object setProjection(String member,Object value)
    {
        return setProjection(mapObject, member,value);
    }

    /**
     * Replaces each value of objectIn in place with its translated form and returns the same map.
     */
    public static Object translateJoinMap$(Map objectIn, Document doc)
            {
                for(Object key:objectIn.keySet())
                    {
                        objectIn.replace(key,translateJoin$(objectIn.get(key),doc));
                    }
                return objectIn;
            }

    /**
     * Maps are wrapped as a Document over the same map, so their values are rewritten in the
     * caller's map; lists are rebuilt as new lists; strings starting with "$" are resolved against
     * doc; everything else comes back unchanged.
     */
    public static Object translateJoin$(Object objectIn, Document doc)
    {
        if(objectIn instanceof Map)
            objectIn=translateJoinMap$(new Document(objectIn),doc);
        else if(objectIn instanceof List)
        {
            objectIn=translateJoinList$((List)objectIn,doc);
        }
        else if(objectIn instanceof String && ((String) objectIn).startsWith("$"))
        {
            objectIn=Document.translate$(objectIn,doc);
        }
        return objectIn;
    }

    private static Object translateJoinList$(List objectIn, Document doc)
    {
        List out=new ArrayList();
        for(Object item:objectIn) {
            item= translateJoin$(item,doc);
            out.add(item);
        }
        return out;
    }


    /**
     * Evaluates with no stage suffix, so aggregate operators run in their plain form.
     */
    public static Object translate$(Object objectIn, Document doc)
    {
        return translate$(objectIn,doc,"");
    }

    public static Object translate$(Object objectIn, Document doc,String stage)
    {
        // "$date" gives the current time. "$first" is looked up as that literal key in doc and
        // gives the first element of a non-empty list stored there, else null. Any other "$"
        // string has every "$" removed and is read as a path, so "$address.city" reads doc's
        // address.city.
        if(objectIn instanceof String && ((String) objectIn).startsWith("$"))
        {
            if(((String) objectIn).equalsIgnoreCase("$date"))
                    return new Date();
                else if(((String) objectIn).equalsIgnoreCase("$first"))
            {
                Object l=doc.getProjection((String) objectIn);
                if(l instanceof List && ((List) l).size()>0)
                    return ((List) l).get(0);
                else
                    return null;
            }
            else
                return doc.getProjection(((String) objectIn).replace("$",""));
        }else if(objectIn instanceof Document) {
            // Only Documents are walked here; plain maps, lists and other values fall to the final
            // return unchanged.
            Document objectDoc = (Document) objectIn;
            Object objectOut = new Document();
            for (Object k : objectDoc.keySet()) {
                // A "$" key is an operator: its raw, untranslated operand goes to translateFn$
                // with the stage appended ("$sum" in stage "Map" calls "$sumMap"), and the result
                // replaces the whole output built so far.
                if (k instanceof String && ((String) k).startsWith("$"))
                    objectOut = translateFn$((String)k+stage, objectDoc.get(k), doc);
                else {
                    String ks = (String) k;
                    ((Document) objectOut).append(ks, translate$(objectDoc.get(ks), doc,stage));
                    // A dotted key is written once under its full name, then again under its first
                    // segment: a copy of doc's document there, or each document of doc's list
                    // there, gets the rest of the path evaluated against it.
                    if (ks.contains(".")) {
                        String topkey = ks.substring(0, ks.indexOf("."));
                        String remkey = ks.substring(ks.indexOf(".") + 1);
                        if(doc.get(topkey) instanceof Document) {
                            Document newitem=doc.getAsDocument(topkey);
                            Document ret =(Document)translate$(new Document(remkey, objectDoc.get(ks)), newitem,stage);
                            for(Object k2:ret.keySet())
                                newitem.append((String)k2,ret.get(k2));
                            ((Document) objectOut).append(topkey,newitem);
                        }
                        else if(doc.get(topkey) instanceof List)
                        {
                            // get gives the stored maps of the list as Documents on the same maps.
                            List oldlist=(List)doc.get(topkey);
                            List newlist=new ArrayList();
                            for(Object item:oldlist) {
                                if(item instanceof Document) {
                                    Document newitem=(Document)item;
                                    Document ret =(Document)translate$(new Document(remkey, objectDoc.get(ks)), (Document) item,stage);
                                    for(Object k2:ret.keySet())
                                        newitem.append((String)k2,ret.get(k2));
                                    newlist.add(newitem);
                                }

                            }
                            ((Document) objectOut).append(topkey,newlist);
                        }
                        else
                            ((Document) objectOut).append(topkey,translate$(objectDoc.get(ks), doc,stage));
                    }
                }
            }
            return objectOut;
        }
        return objectIn;
    }

    /**
     * Operator names are matched case-insensitively in a fixed order; the comparison operators
     * test doc's "value" member, and the others translate their operand against doc as they go. A
     * name that matches nothing, or a branch that matches none of its cases, returns the operand
     * unchanged.
     */
    public static Object translateFn$(String functname, Object object, Document doc)
    {
        // Operand 1 tests that "value" is present and non-null, operand 0 that it is absent or
        // null; any other operand falls through and is returned as is.
        if( functname.equalsIgnoreCase("$exists")) {
            if (object instanceof Long && ((Long) object) == 1L )
                return doc!=null && doc.get("value") != null;
            else if (object instanceof Long && ((Long) object) == 0L )
                return doc!=null &&  doc.get("value") == null;
        }
        if( functname.equalsIgnoreCase("$gt"))
        {
            // Compares "value" read as a double with the numeric operand: with value 5, {"$gt": 3}
            // gives true and {"$lt": 3} gives false.
            return (doc.getDouble("value")) >(((Number)object).doubleValue());
        }
        if( functname.equalsIgnoreCase("$lt"))
        {
            return (doc.getDouble("value")) < (((Number)object).doubleValue());
        }
        if( functname.equalsIgnoreCase("$concat"))
        {
            // Translates each list item against doc and joins their string forms: ["$name", "-",
            // "$code"] with name "ab" and code 7 gives "ab-7", and a missing member adds "null".
            StringBuilder out=new StringBuilder();
            for(Object v:(List)object) {
                out.append(Document.translate$(v, doc));
            }
            return out.toString();
        }
        if( functname.equalsIgnoreCase("$upper"))
        {
            Object o= Document.translate$(object, doc);
            if(o instanceof String)
                return ((String)o).toUpperCase();
            return o;
        }
        if( functname.equalsIgnoreCase("$lower"))
        {
            Object o= Document.translate$(object, doc);
            if(o instanceof String)
                return ((String)o).toLowerCase();
            return o;
        }
        if( functname.equalsIgnoreCase("$eq"))
        {
            // Two numbers compare as doubles, so Long 3 equals 3.0. A list compares each
            // translated item with the one before it and only the last pair counts: [1, 1, 2]
            // gives false, [2, 1, 1] gives true, and a one-item list gives false. Otherwise
            // "value" as a string must equal the operand.
            if(doc.get("value") instanceof Number && object instanceof Number)
                return (doc.getDouble("value")) ==(((Number)object).doubleValue());
            else if(object instanceof List)
            {
                boolean same=false;
                Object lastO=null;
                for(Object o2:(List)object) {
                    Object o= Document.translate$(o2, doc);
                    if(lastO!=null) {
                        if(lastO instanceof Number && o instanceof Number)
                            same = ((Number) lastO).doubleValue() == ((Number) o).doubleValue();
                        else
                            same=lastO.equals(o);
                    }
                    lastO=o;
                }
                return same;
            }
            else
                return doc.getString("value","").equals(object);
        }
        // True as soon as a translated item is Boolean true; non-Boolean items are ignored, and an
        // empty list gives false.
        if( functname.equalsIgnoreCase("$or") && object instanceof List)
        {
            for(Object o2:(List)object) {
                Object o= Document.translate$(o2, doc);
                if(o instanceof Boolean) {
                    if ((Boolean) o)
                        return true;
                }
            }
            return false;
        }
        if( functname.equalsIgnoreCase("$and") && object instanceof List)
        {
            // False when any translated item is Boolean false; non-Boolean items are ignored, so
            // an empty list, or one without Booleans, gives true.
            boolean same=true;
            for(Object o2:(List)object) {
                Object o= Document.translate$(o2, doc);
                if(o instanceof Boolean) {
                    if (!((Boolean) o) == true)
                        same = false;
                }
            }
            return same;
        }
        if(functname.equalsIgnoreCase("$count"))
        {
            // The translated operand's element or entry count; anything else falls through and the
            // untranslated operand is returned.
            Object o=translate$(object, doc);
            if(o instanceof List)
                return ((List) o).size();
            else if(o instanceof Map)
                return ((Map)o).size();
        }
        if(functname.equalsIgnoreCase("$equalsIgnoreCase"))
        {
            // For a list, each translated item is compared with the one before it when both are
            // strings, and the last such pair decides; for a string, the "value" member's text is
            // compared, with a missing value read as "".
            if(object instanceof List)
            {
                boolean same=false;
                Object lastO=null;
                for(Object o2:(List)object)
                {
                    Object o= Document.translate$(o2, doc);
                    if(lastO instanceof String && o instanceof String)
                        same=lastO==null?false:(((String)lastO).equalsIgnoreCase((String)o));
                    lastO=o;
                }
                return same;
            }
            else if(object instanceof String)
            {
                return doc.getString("value","").equalsIgnoreCase((String) object);
            }
            else
                return false;
        }
        if( functname.equalsIgnoreCase("$contains")) {
            // Same pairing as $equalsIgnoreCase, testing that the earlier string contains the
            // later one: ["$title", "sale"] is true when title includes "sale".
            if (object instanceof List) {
                boolean same = false;
                Object lastO = null;
                for (Object o2 : (List) object) {
                    Object o = Document.translate$(o2, doc);
                    if (lastO instanceof String && o instanceof String)
                        same = lastO == null ? false : (((String) lastO).contains((String) o));
                    lastO = o;
                }
                return same;
            } else if (object instanceof String) {
                return doc.getString("value", "").contains((String) object);
            } else
                return false;
        }
        if( functname.equalsIgnoreCase("$startsWith"))
        {
            // Pairs consecutive translated items; either side may be a list, and each string on
            // the left is tested against each prefix on the right. The loop stops at the first
            // match, so one matching pair anywhere makes the result true: ["$code", ["AB", "CD"]]
            // is true for code "CDX".
            if(object instanceof List)
            {
                boolean same=false;
                Object lastO=null;
                for(Object o2:(List)object)
                {
                    Object o= Document.translate$(o2, doc);
                    if(lastO instanceof String)
                    {
                        if(o instanceof String) {
                            same = lastO == null ? false : (((String) lastO).startsWith((String) o));
                            if(same)
                                break;
                        }
                        else if(o instanceof List) {
                            for (Object oo : (List) o) {
                                same = (((String) lastO).startsWith((String) oo));
                                if(same)
                                    break;
                            }
                        }
                    }
                    else if(lastO instanceof List)
                    {
                        for(Object lastOO:(List)lastO) {
                            if (o instanceof String) {
                                same = lastOO == null ? false : (((String) lastOO).startsWith((String) o));
                                if (same)
                                    break;
                            } else if (o instanceof List) {
                                for (Object oo : (List) o) {
                                    same = (((String) lastOO).startsWith((String) oo));
                                    if (same)
                                        break;
                                }
                            }
                            if (same)
                                break;
                        }
                    }
                    lastO=o;
                    if(same)
                        break;
                }
                return same;
            }
            else if(object instanceof String) {
                return doc.getString("value", "").startsWith((String) object);
        }
            else
            return false;
        }
        if( functname.equalsIgnoreCase("$endsWith"))
        {
            // Mirrors $startsWith with suffix tests: ["$file", [".csv", ".txt"]] is true for
            // "data.txt".
            if(object instanceof List)
            {
                boolean same=false;
                Object lastO=null;
                for(Object o2:(List)object)
                {
                    Object o= Document.translate$(o2, doc);
                    if(lastO instanceof String)
                    {
                        if(o instanceof String) {
                            same = lastO == null ? false : (((String) lastO).endsWith((String) o));
                            if(same)
                                break;
                        }
                        else if(o instanceof List) {
                            for (Object oo : (List) o) {
                                same = (((String) lastO).endsWith((String) oo));
                                if(same)
                                    break;
                            }
                        }
                    }
                    else if(lastO instanceof List)
                    {
                        for(Object lastOO:(List)lastO) {
                            if (o instanceof String) {
                                same = lastOO == null ? false : (((String) lastOO).endsWith((String) o));
                                if (same)
                                    break;
                            } else if (o instanceof List) {
                                for (Object oo : (List) o) {
                                    same = (((String) lastOO).endsWith((String) oo));
                                    if (same)
                                        break;
                                }
                            }
                            if (same)
                                break;
                        }
                    }
                    lastO=o;
                    if(same)
                        break;
                }
                return same;
            }
            else if(object instanceof String) {
                return doc.getString("value", "").endsWith((String) object);
            }
            else
                return false;
        }
        if( functname.equalsIgnoreCase("$month"))
        {
            // Date parts come from the deprecated Date getters in the default time zone, adding 1
            // to the zero-based month and 1900 to the year offset: "2021-03-05T10:00:00" gives
            // month 3, year 2021 and day 5.
            return fromISO8601UTC(translate$(object,doc)).getMonth()+1;
        }
        if( functname.equalsIgnoreCase("$year"))
        {
            return fromISO8601UTC(translate$(object,doc)).getYear()+1900;
        }
        if( functname.equalsIgnoreCase("$dayOfMonth"))
        {
            return fromISO8601UTC(translate$(object,doc)).getDate();
        }
        if( functname.equalsIgnoreCase("$pattern"))
        {
            // Compares "value" numerically with the operand, as $eq does for two numbers.
            return doc.getDouble("value")==((Number)object).doubleValue();
        }
        if( functname.equalsIgnoreCase("$geoWithin"))
        {
            // Both the operand and doc's "value" are read through GeoType.fromDoc; if either gives
            // null the result is false, otherwise the operand's checkInside decides.
            GeoType pg=GeoType.fromDoc((Document)object);
            GeoType pt=GeoType.fromDoc(doc.getAsDocument("value"));
            if(pg==null ||pt==null)
                return false;
            else
                return pg.checkInside(pt);
        }

        if( functname.equalsIgnoreCase("$multiply") )
        {
            Double multiply=null;
            for(Object item:(List)object)
            {
                Double d=toDouble(Document.translate$(item, doc));
                if(multiply==null)
                    multiply=d;
                else
                    multiply=multiply*d;
            }
            return multiply;
        }
        if( functname.equalsIgnoreCase("$divide") )
        {
            Double divide=null;
            for(Object item:(List)object)
            {
                Double d=toDouble(Document.translate$(item, doc));
                if(divide==null)
                    divide=d;
                else
                    divide=divide/d;
            }
            return divide;
        }
        // Aggregates share one protocol: the plain name evaluates the operand for one input, the
        // "Map" form folds a value into the accumulator document passed as doc (creating it when
        // null) and returns it, and the "Finalize" form reads the result from that accumulator.
        if( functname.equalsIgnoreCase("$push"))
        {
            return translate$(object, doc);
        }
        if( functname.equalsIgnoreCase("$pushMap"))
        {
            if(doc==null)
                doc=new Document();
            // getList gives the stored list itself, so the add lands in it, and append stores it
            // under "push" again.
            List list=doc.getList("push");
            if(list==null)
                list=new ArrayList<>();
            list.add(object);
            doc.append("push",list);
            return doc;
        }
        if( functname.equalsIgnoreCase("$pushFinalize"))
        {
            if(doc!=null)
                return doc.getList("push");
            return new ArrayList<>();
        }
        if( functname.equalsIgnoreCase("$sum"))
        {
            return translate$(object, doc);
        }
        if( functname.equalsIgnoreCase("$sumMap"))
        {
            Double additive=toDouble(object);
            if(doc==null)
                doc=new Document();
            Double curr=doc.getDouble("sum");
            if(curr==null)
                curr=0.0d;
            curr=curr+additive;
            doc.append("sum",curr);
            return doc;
        }

        if( functname.equalsIgnoreCase("$sumFinalize"))
        {
            // The accumulator's "sum", or null if none was stored; with no accumulator at all the
            // result is Integer 0.
            if(doc!=null)
                return doc.getDouble("sum");
            return 0;
        }

        if( functname.equalsIgnoreCase("$avg"))
        {
            return translate$(object, doc);
        }
        if( functname.equalsIgnoreCase("$avgMap"))
        {
            // Keeps a running "sum" and "count" together: operands 2, 4 and 9 leave sum 15.0 and
            // count 3.
            Double additive=toDouble(object);
            if(doc==null)
                doc=new Document();
            Double curr=doc.getDouble("sum");
            if(curr==null)
                curr=0.0d;
            curr=curr+additive;
            doc.append("sum",curr);
            Integer count=doc.getInteger("count");
            if(count==null)
                count=0;
            count++;
            doc.append("count",count);
            return doc;
        }
        if( functname.equalsIgnoreCase("$avgFinalize"))
        {
            // Divides sum by count, using 1 when count is missing: 15.0 / 3 gives 5.0.
            if(doc!=null)
                return doc.getDouble("sum")/doc.getInteger("count",1);
            return 0;
        }

        if( functname.equalsIgnoreCase("$max"))
        {
            return translate$(object, doc);
        }
        if( functname.equalsIgnoreCase("$maxMap"))
        {
            // Starts from the most negative finite double, so operands 3, 7 and 5 leave max 7.0.
            Double additive=toDouble(object);
            if(doc==null)
                doc=new Document();
            Double curr=doc.getDouble("max");
            if(curr==null)
                curr=-Double.MAX_VALUE;
            curr=Math.max(curr,additive);
            doc.append("max",curr);
            return doc;
        }
        if( functname.equalsIgnoreCase("$maxFinalize"))
        {
            if(doc!=null)
                return doc.getDouble("max");
            return 0;
        }

        if( functname.equalsIgnoreCase("$min"))
        {
            return translate$(object, doc);
        }
        if( functname.equalsIgnoreCase("$minMap"))
        {
            // Starts from the largest finite double, so operands 3, 7 and 5 leave min 3.0.
            Double additive=toDouble(object);
            if(doc==null)
                doc=new Document();
            Double curr=doc.getDouble("min");
            if(curr==null)
                curr=Double.MAX_VALUE;
            curr=Math.min(curr,additive);
            doc.append("min",curr);
            return doc;
        }
        if( functname.equalsIgnoreCase("$minFinalize"))
        {
            if(doc!=null)
                return doc.getDouble("min");
            return 0;
        }
        if( functname.equalsIgnoreCase("$popFirst"))
        {
            // Reads without removing: the first element of a non-empty translated list; an empty
            // list or a non-list comes back as translated.
            Object l=translate$(object, doc);
            if(l instanceof List && ((List) l).size()>0)
                return ((List) l).get(0);
            else
                return l;
        }
        if( functname.equalsIgnoreCase("$popLast"))
        {
            // The last element, read the same way: [4, 8, 9] gives 9.
            Object l=translate$(object, doc);
            if(l instanceof List && ((List) l).size()>0)
                return ((List) l).get(((List) l).size()-1);
            else
                return l;
        }
        if( functname.equalsIgnoreCase("$first"))
        {
            return translate$(object, doc);
        }
        if( functname.equalsIgnoreCase("$firstMap"))
        {
            // Only the first operand is kept: once the accumulator exists, later operands are
            // ignored.
            if(doc==null)
                doc=new Document("first",object);
            return doc;
        }
        if( functname.equalsIgnoreCase("$firstFinalize"))
        {
            if(doc!=null)
                return doc.get("first");
            return null;
        }
        if( functname.equalsIgnoreCase("$last"))
        {
            return translate$(object, doc);
        }
        if( functname.equalsIgnoreCase("$lastMap"))
        {
            // Each call starts a fresh accumulator holding only the newest operand, so the last
            // one seen wins.
            doc=new Document("last",object);
            return doc;
        }
        if( functname.equalsIgnoreCase("$lastFinalize"))
        {
            if(doc!=null)
                return doc.get("last");
            return null;
        }

        // Unknown names return the operand untouched.
        return object;
    }

    /**
     * Returns the stored list itself, so edits go into the document; a single non-list value comes
     * back inside an immutable singleton list, and a missing or null member as a new empty list
     * that is not stored.
     */
    public List getList(String member)
    {
        Object item= mapObject.get(member);
        if(item!=null)
        {
            if(item instanceof List)
                return (List)item;
            else
                return Collections.singletonList(item);
        }
        else
            return new ArrayList();
    }

    /**
     * Numbers are widened to Double and strings parsed; null, other types and unparsable strings
     * give 0.0, so "abc" and "0" both count as zero.
     */
    private static Double toDouble(Object object)
    {
        try {
            if (object instanceof Double)
                return (Double) object;
            else if (object instanceof Integer)
                return new Double((Integer) object);
            else if (object instanceof Long)
                return new Double((Long) object);
            else if (object instanceof Float)
                return new Double((Float) object);
            else if (object instanceof Number)
                return new Double(((Number) object).doubleValue());
            else if (object instanceof String)
                return Double.parseDouble((String) object);
        }catch(Exception e){}
        return 0.0;
    }

    private Object setProjection(Object doc,String member,Object value)
    {
        String[] parts=member.split("\\.",2);
        if(doc instanceof Map) {
            if (parts.length == 0) {
                return null;
            } else if (parts.length == 1) {
                return ((Map) doc).put(parts[0], value);
            } else {
                // Intermediate keys are not created: "a.b" on a document without "a" returns false
                // and changes nothing.
                if (((Map) doc).containsKey(parts[0]))
                    return setProjection(((Map) doc).get(parts[0]), parts[1], value);
                else
                    return false;
            }
        }
        else if(doc instanceof List)
        {
            // On a list, an existing index with no further path is replaced, and an index equal to
            // the size with no further path appends the value. Larger indexes change nothing.
            try {
                int pos = Integer.parseInt(parts[0]);
                if(pos<((List)doc).size()) {
                    if(parts.length==1)
                        return ((List) doc).set(pos,value);
                    Object obj = ((List) doc).get(pos);
                    return setProjection(obj, parts[1], value);
                }
                else if(parts.length==1)
                {
                    ((List) doc).add(pos,value);
                }
            }
            catch(Exception e)
            {
            }
        }
        return false;

    }

    /**
     * Non-string values come back through toString, so Long 5 gives "5" and Double 5.0 gives
     * "5.0"; a missing or null member gives null.
     */
    public String getString( String member)
    {
        try {
            if (!mapObject.containsKey(member) || mapObject.get(member) == null)
                return null;
            else if (mapObject.get(member) instanceof String)
                return (String) mapObject.get(member);
            else
                return mapObject.get(member).toString();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * A stored map comes back as a Document over that same map, so writes through it change this
     * document; a list comes back as a new ArrayList whose map items are wrapped the same way, and
     * adding to or removing from that list leaves the stored one alone. A non-String key makes the
     * cast fail, which is printed and gives null.
     */
    @Override
    public Object get(Object member)
    {
        try {
            if (!mapObject.containsKey((String) member) || mapObject.get((String) member) == null)
                return null;
            else if (mapObject.get((String) member) instanceof Map)
                return new Document(mapObject.get((String) member));
            else if (mapObject.get((String) member) instanceof List)
            {
                List newList=new ArrayList();
                for(Object item:(List)mapObject.get((String) member) )
                    if(item instanceof Map)
                        newList.add(new Document(item));
                    else
                        newList.add(item);
                return newList;
            }
            else
                return mapObject.get((String) member);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Long and Double are narrowed with intValue, so 3.9 gives 3; strings are parsed, and an
     * unparsable string or any other type gives defaultValue.
     */
    public int getInteger( String member, int defaultValue )
    {
        try {
            if (!mapObject.containsKey(member) || mapObject.get(member) == null)
                return defaultValue;
            else if (mapObject.get(member) instanceof Integer)
                return (Integer) mapObject.get(member);
            else if (mapObject.get(member) instanceof Long)
                return ((Long) mapObject.get(member)).intValue();
            else if (mapObject.get(member) instanceof Double)
                return ((Double) mapObject.get(member)).intValue();
            else if (mapObject.get(member) instanceof String)
                return Integer.parseInt((String) mapObject.get(member));

            return defaultValue;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * Strings go through fromISO8601UTC, Long values are read as epoch milliseconds, and any other
     * type gives null.
     */
    public Date getDate( String member)
    {
        if (!mapObject.containsKey(member) || mapObject.get(member) == null)
            return null;
        else {
            Object d = mapObject.get(member);
            if (d instanceof String)
                return fromISO8601UTC(d);
            else if(d instanceof Date)
                return (Date)d;
            else if(d instanceof Long)
            {
                return Date.from(Instant.ofEpochMilli((long)d));
            }
        }
        return null;
    }

    /**
     * -1 stands for a missing, null or unconvertible value, so a stored -1 looks the same as none.
     * Doubles are truncated toward zero.
     */
    public long getLong( String member) {
        if (!mapObject.containsKey(member) || mapObject.get(member) == null)
            return -1;
        else {
            if (mapObject.get(member) instanceof Double)
                return ((Double) mapObject.get(member)).longValue();
            else if (mapObject.get(member) instanceof Long)
                return (Long) mapObject.get(member);
            else if (mapObject.get(member) instanceof Integer)
                return ((Integer) mapObject.get(member)).longValue();
            else if (mapObject.get(member) instanceof String) {
                String s = (String) mapObject.get(member);
                try {
                    return Long.parseLong(s);
                } catch (Exception e) {
                    // When the whole string is not a number, the first run of digits is used:
                    // "id-42x" gives 42, without the minus sign in front of it.
                    Pattern p=Pattern.compile("\\d+");

                    Matcher m=p.matcher(s);
                    if(m.find())
                        return Long.parseLong(m.group());
                }
                return -1;

            }
        }
        return -1;
    }

    /**
     * Like getInteger with a default, but missing or null gives null; an unparsable string throws
     * NumberFormatException to the caller, and a type without a branch gives null.
     */
    public Integer getInteger( String member)
    {
        if (!mapObject.containsKey(member) || mapObject.get(member) == null)
            return null;
        else {
            if (mapObject.get(member) instanceof Integer)
                return (Integer) mapObject.get(member);
            else if (mapObject.get(member) instanceof Long)
                return ((Long) mapObject.get(member)).intValue();
            else if (mapObject.get(member) instanceof Double)
                return ((Double) mapObject.get(member)).intValue();
            else if (mapObject.get(member) instanceof String)
                return Integer.parseInt((String) mapObject.get(member));
        }
        return null;
    }

    /**
     * Any Number is returned as a double, so Long 3 gives 3.0; strings are not parsed and give
     * null.
     */
    public Double getDouble( String member)
    {
        if (mapObject.containsKey(member) && mapObject.get(member) != null && mapObject.get(member) instanceof Double)
            return ((Double) mapObject.get(member));
        else if (mapObject.get(member) instanceof Number)
            return ((Number) mapObject.get(member)).doubleValue();
        return null;
    }

    ;

    /**
     * Strings go through Boolean.parseBoolean, so "TRUE" gives true and "yes" gives false; other
     * types give defaultValue.
     */
    public boolean getBoolean( String member, boolean defaultValue )
    {
        if (mapObject.containsKey(member) && mapObject.get(member) != null) {
            if (mapObject.get(member) instanceof Boolean)
                return (Boolean) mapObject.get(member);
            else if (mapObject.get(member) instanceof String)
                return Boolean.parseBoolean((String) mapObject.get(member));
        }
        return defaultValue;
    }

    /**
     * Returns the stored map itself with no copy, so changes to it show in this document; non-map
     * values give null.
     */
    public
    Map getAsMap( String member)
    {
        try {
            if (!mapObject.containsKey(member) || mapObject.get(member) == null)
                return null;
            else if (mapObject.get(member) instanceof Map)
                return (Map) mapObject.get(member);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
        return null;
    };

    /**
     * Copies the top-level entries into a new Document through the Map constructor: adding or
     * removing members on the result leaves this document alone, but nested maps and lists are
     * still shared.
     */
    public Document getAsDocument( String member)
    {
        try {
            if (!mapObject.containsKey(member) || mapObject.get(member) == null)
                return null;
            else if (mapObject.get(member) instanceof Map)
                return new Document((Map) mapObject.get(member));
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
        return null;
    };

    /**
     * A number counts as integral when its text has no "." and its value has no fraction: "42" and
     * "1e3" give Long, while "42.0" and "2.5" give Double.
     */
    private Object jsonPrimitiveToObject(JsonPrimitive jo)
    {
        try {
            if (jo.isString())
                return jo.getAsString();
            else if (jo.isBoolean())
                return jo.getAsBoolean();
            else if (jo.isNumber()) {
                Number num = jo.getAsNumber();
                //it's a number so is it an integer?
                if (jo.getAsString().indexOf(".") == -1 && Math.ceil(num.doubleValue()) == num.longValue())
                    return num.longValue();
                else
                    return num.doubleValue();
            }
            return jo;
        }
        catch(Exception e)
        {e.printStackTrace();}
        return null;
    }

    /**
     * Converts recursively: JSON null to null, arrays to ArrayList, objects to LinkedHashMap,
     * primitives through jsonPrimitiveToObject.
     */
    private Object jsonObjectToObject(JsonElement jo)
    {
        try {
            if (jo.isJsonNull())
                return null;
            else if (jo.isJsonArray()) {
                List list = new ArrayList();
                for (JsonElement item : (JsonArray) jo)
                    list.add(this.jsonObjectToObject(item));
                return list;
            } else if (jo.isJsonObject()) {
                // An object with a "pattern" member and a numeric "flags" member becomes a
                // compiled java.util.regex.Pattern, e.g. {"pattern":"^a","flags":0}; with
                // "pattern" but no "flags" the JsonObject itself is kept unconverted.
                if (((JsonObject) jo).has("pattern")) {
                    int flags = 0;
                    if (((JsonObject) jo).has("flags")) {
                        flags = ((JsonObject) jo).get("flags").getAsInt();
                        return Pattern.compile(((JsonObject) jo).get("pattern").getAsString(), flags);
                    } else
                        return jo;
                }
                Map map = new LinkedHashMap();
                for (String key : ((JsonObject) jo).keySet())
                    map.put(key, this.jsonObjectToObject(((JsonObject) jo).get(key)));
                return map;
            } else if (jo.isJsonPrimitive())
                return jsonPrimitiveToObject(jo.getAsJsonPrimitive());
            else
                return jo;
        }
        catch(Exception e)
        {e.printStackTrace();}
        return null;
    }

    /**
     * Round-trips the table through Gson's JSON so its fields arrive in the forms append produces;
     * any failure is printed and gives null.
     */
    public static Document toDocument(ITable table)
    {
        try {
            Gson gson = new Gson();
            String json = gson.toJson(table, table.getClass());

            JsonParser parser = new JsonParser();
            JsonObject element = (JsonObject) parser.parse(json);
            return new Document(element);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The live backing map, not a copy.
     */
    public Map toMap(){
        return mapObject;
    }

    /**
     * A null document yields a fresh instance from the no-argument constructor; otherwise Gson
     * binds the document's JSON to the type. Failures are printed and give null.
     */
    public static Object toObject(Document document,Class<?> type)
    {
        try {
            if(document==null || document.toJson()==null) {
                try {
                    return type.newInstance();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
            Gson gson = new Gson();
            return gson.fromJson(document.toJson(), type);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Binds this document's JSON to the given type with a default Gson; a failure is printed and
     * gives null.
     */
    public <T> T toObject(Class<T> type)
    {
        try {
            Gson gson = new Gson();
            return gson.fromJson(this.toJson(), type);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Gson serializes the backing map as a LinkedHashMap, so members appear in the map's iteration
     * order; Long 1 prints as 1 and Double 1.0 as 1.0.
     */
    public String toJson() {
        try {
            Gson gson = new Gson();
            return gson.toJsonTree(mapObject, LinkedHashMap.class).toString();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same tree as toJson, printed with indentation.
     */
    public String toPrettyJson() {
        try {
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            JsonElement ele = gson.toJsonTree(mapObject, LinkedHashMap.class);
            return gson.toJson(ele);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int hashCode()
    {
        // Hashes the backing map's entries, which does not depend on their order.
        return mapObject.hashCode();
    }

    @Override
    public String toString()
    {
        try {
            Gson gson = new Gson();
            return gson.toJsonTree(mapObject, LinkedHashMap.class).toString();
        }
        catch(Exception e)
        {e.printStackTrace();}
        return null;
    }

    /**
     * Documents are equal when their compact JSON text matches, so member order and number type
     * matter: {"a":1,"b":2} differs from {"b":2,"a":1}, and Long 1 differs from Double 1.0.
     */
    @Override
    public boolean equals(Object other) {
        if(other instanceof Document) {
            return ((Document) other).toString().contentEquals(this.toString());
        }
        return false;
    }

    /**
     * Lines are joined without separators before parsing, so line breaks in the file are dropped;
     * an empty file gives null.
     */
    public static Document fromFile(String filename)
    {
        try {
            FileReader filereader = new FileReader(filename);
            BufferedReader reader = new BufferedReader(filereader);
            String line = null;

            StringBuilder sb=new StringBuilder();
            while((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            if(sb.length()>0) {
                return Document.parse(sb.toString());
            }
            else
                return null;
        }
        catch(Exception e)
        {e.printStackTrace();}
        return null;
    }

    /**
     * A JSON object becomes a Document, an array becomes a Document holding the converted list
     * under "list", and JSON null, primitives or parse errors give null.
     */
    public static Document parse(String json)
    {
        try {
            JsonParser parser = new JsonParser();
            // When the text is wrapped in single quotes, every single quote is removed, including
            // any inside string values.
            if(json.startsWith("'") && json.endsWith("'"))
            {
                json=json.replaceAll("'","");
            }
            JsonElement p=parser.parse(json);
            if (p.isJsonNull()) {
                return null;
            } else if (p.isJsonObject()) {
                JsonObject object = (JsonObject) p;
                return new Document(object);
            } else if(p.isJsonArray())
            {
                JsonArray array = (JsonArray) p;
                return new Document("list",array);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;

        }
        return null;
    }


    /**
     * Pulls balanced groups of one bracket kind out of free text; characters outside the groups
     * are dropped.
     */
    public static List<String> getJsonFromString(String input)
    {
        List<Character> stack=new ArrayList<>();

        List<String> jsons=new ArrayList<>();

        String temp="";

        char startBracket=';';char endBracket=';';
        // The first of (, { or [ seen fixes which bracket pair is tracked for the rest of the
        // scan; other bracket kinds inside a group are copied as plain text.
        for(char eachChar: input.toCharArray())
        {
            if(startBracket==';') {
                if (eachChar == '(') {
                    startBracket = '(';
                    endBracket = ')';
                } else if (eachChar == '{') {
                    startBracket = '{';
                    endBracket = '}';
                } else if (eachChar == '[') {
                    startBracket = '[';
                    endBracket = ']';
                }
            }
            if(stack.isEmpty() && eachChar==startBracket)
            {
                stack.add(eachChar);
                temp+=eachChar;
            }
            else if(!stack.isEmpty())
            {
                temp+=eachChar;
                // Depth counting: a nested opening bracket is pushed and each closing one pops,
                // and a group is emitted when the depth returns to zero, so "x {a} y {b {c}}"
                // gives "{a}" and "{b {c}}". A group still open at the end is dropped, and
                // brackets inside quoted strings count like any other.
                if(stack.get(stack.size()-1).equals(startBracket) && eachChar==endBracket) {
                    stack.remove(stack.size() - 1);
                    if(stack.isEmpty()) {
                        //only add the json if there is not an unbroken stack left
                        jsons.add(temp);
                        temp="";
                    }
                }
                else if(eachChar==startBracket || eachChar==endBracket)
                    stack.add(eachChar);
            }
            else if(temp.length()>0 &&stack.isEmpty()) {
                jsons.add(temp);
                temp="";
            }
        }

        return jsons;
    }


    /**
     * Splits the text into bracket groups and parses each: objects become Documents, and arrays
     * become lists whose object items become Documents and whose array items are parsed
     * recursively; primitive array items are dropped.
     */
    public static Object parseListOrDoc(String jsonin)
    {
        List<String> chunks=Document.getJsonFromString(jsonin);
        BasicDBList returned=new BasicDBList();
        for(String json:chunks) {
            try {
                JsonParser parser = new JsonParser();
                JsonElement p = parser.parse(json);
                if (p.isJsonObject()) {
                    JsonObject object = (JsonObject) p;
                    returned.add(new Document(object));
                }
                if (p.isJsonArray()) {
                    JsonArray array = (JsonArray) p;
                    BasicDBList list = new BasicDBList();
                    for (JsonElement item : array) {
                        if (item.isJsonObject()) {
                            list.add(new Document(item));
                        } else if (item.isJsonArray()) {
                            // The recursive call returns its own list of groups, so a nested array
                            // gains one list level: the inner array [{"a":1}] arrives as a list
                            // holding a list of the Document.
                            list.add(Document.parseListOrDoc(item.toString()));
                        }
                    }
                    returned.add(list);
                }
            }
            catch (Exception e) {
                // A parse failure ends the scan and returns the exception's text in place of a
                // list, so the caller receives a String.
                return e.toString();
            }
        }
        return returned;
    }

    /**
     * Parses a single JSON value: an object gives a Document, an array gives a list built as in
     * parseListOrDoc but keeping primitive items as JsonPrimitive; other values give null, and
     * parse errors are rethrown as a plain Exception carrying the original exception's text.
     */
    public static Object parseListOrDocument(String json) throws Exception{
        try {
            JsonParser parser = new JsonParser();
            JsonElement p = parser.parse(json);
            if (p.isJsonObject()) {
                JsonObject object = (JsonObject) p;
                return new Document(object);
            }
            if (p.isJsonArray()) {
                JsonArray array = (JsonArray) p;
                BasicDBList list = new BasicDBList();
                for (JsonElement item : array) {
                    if (item.isJsonObject()) {
                        list.add(new Document(item));
                    } else if (item.isJsonArray()) {
                        list.add(Document.parseListOrDoc(item.toString()));
                    }
                    else if(item.isJsonPrimitive())
                    {
                        list.add(item.getAsJsonPrimitive());
                    }
                }
                return list;
            }
        }
        catch(Exception e)
        {
            throw new Exception(e.toString());
        }
        return null;
    }

    /**
     * A non-String key makes the cast throw ClassCastException; a missing key gives null.
     */
    @Override
    public Object remove(Object memberName) {
        Object removed=null;
        if(mapObject.containsKey((String)memberName)) {
            removed = mapObject.get((String) memberName);
            mapObject.remove((String) memberName);
        }
        return removed;
    }

    /**
     * The live key set of the backing map: removing a key from it removes the member.
     */
    @Override
    public Set keySet()
    {
        return mapObject.keySet();
    }

    /**
     * The same live key set, typed for String keys.
     */
    public
    Set<String> keyString()
    {
        return mapObject.keySet();
    }

    @Override
    public int size() { return mapObject.size(); };

    @Override
    public
    boolean isEmpty()
    {
        return mapObject == null || mapObject.size() == 0;
    };

    @Override
    public
    boolean containsValue(Object value) { return mapObject.containsValue(value); };

    /**
     * Converts through append and returns this document, or null if append failed; a non-String
     * key throws ClassCastException before append runs.
     */
    @Override
    public Object put(Object key, Object value) { return append((String)key,value); };

    /**
     * A new map replaces the old one, so other Documents or callers still holding the old map,
     * from toMap or Document(Object), keep its entries.
     */
    @Override
    public void clear() { mapObject=new LinkedHashMap(); };

    /**
     * A snapshot of the raw stored values in key order; later changes to the document do not show
     * in it.
     */
    @Override
    public java.util.Collection values() {
        java.util.Collection ret=new ArrayList();
        for(Object k:mapObject.keySet())
            ret.add(mapObject.get(k));
        return ret;
    };

    /**
     * The backing map's live entries, with raw values rather than Document-wrapped ones.
     */
    @Override
    public Set entrySet() { return mapObject.entrySet(); };


    /**
     * Returns the raw value only when it is an instance of clazz: a stored Long read with
     * Integer.class gives null, as does a null clazz when a value exists; a missing key gives
     * null.
     */
    public <T> T get( Object memberName, Class<T> clazz )
    {
         Object obj =mapObject.get( (String)memberName );
         if( obj != null && (clazz == null || !clazz.isInstance( obj )) ){
                  return null;
         }else{
                  return (T) obj;
         }
    }

    /**
     * Strings, Long, Integer, Double, Boolean and Date use their string forms; Documents and
     * ArrayLists are flattened through Node.flattenDocToString; null and every other type give "".
     */
    public static String objectToString(Object o)
    {
        if (o instanceof String) {
            return (String)o;
        } else if (o instanceof Long) {
            return ""+(Long)o;
        } else if (o instanceof Integer) {
            return ""+(Integer)o;
        } else if (o instanceof Double) {
            return ""+(Double)o;
        } else if (o instanceof Boolean) {
            return ""+(Boolean)o;
        } else if (o instanceof Date) {
            return ""+((Date)o).toString() ;
        }
        else if (o instanceof Document || o instanceof ArrayList) {
            StringBuilder sb=new StringBuilder();
            Node.flattenDocToString("",o,sb,"");
            return  sb.toString();
        }
        return "";
    }

    /**
     * Builds rows of text from the listed fields: a scalar value is appended to row 0 and the p-th
     * element of an ArrayList value to row p, creating rows as needed, while null values are
     * skipped. For fields ["name","tags"] with name "A" and tags ["x","y"] the result is ["A x",
     * "y"].
     */
    public List<String> getProperties(java.util.Collection<String> fieldNames)
    {
        ArrayList<StringBuilder> fullvals=new ArrayList();
        for(String colname:fieldNames)
        {
            String lastParent="";
            String parent="";
            if(colname.indexOf(".")>-1) {
                parent=colname.substring(0,colname.lastIndexOf("."));
            }
            else
                parent=colname;
            // Each field is read by dotted path, so a field under a list, such as "items.name",
            // yields one value per element.
            Object value=this.getProjection(colname);
            //if the parent has changed
            if(!parent.equalsIgnoreCase(lastParent) && lastParent.length()!=0) {
                for(StringBuilder fullval:fullvals) {
                    if(value instanceof ArrayList) {
                        for(int p=0;p<((ArrayList) value).size();p++)
                        {
                            fullval.append(objectToString(((ArrayList) value).get(p))+" ");
                        }
                    }
                    else
                    {
                        fullval.append(objectToString(value)+" ");
                    }
                }
            }
            else if(value!=null)
            {
                if(value instanceof ArrayList) {
                    for(int p=0;p<((ArrayList) value).size();p++)
                    {
                        String s=objectToString(((ArrayList) value).get(p))+" ";
                        if(fullvals.size()-1<p || fullvals.get(p)==null)
                            fullvals.add(p,new StringBuilder(s));
                        else
                            fullvals.get(p).append(s);
                    }
                }
                else {
                    String s=objectToString(value)+" ";
                    if(fullvals.size()-1<0 ||fullvals.get(0)==null)
                        fullvals.add(0,new StringBuilder(s));
                    else
                        fullvals.get(0).append(s);
                }

            }
            lastParent=parent;
        }
        ArrayList<String> ret=new ArrayList();
        for(StringBuilder fullval:fullvals) {
            ret.add(fullval.toString().trim());
        }
        return ret;
    }


    /**
     * The stored value as is, with no Document wrapping of maps or lists.
     */
    public Object getNative(String member) {
        return mapObject.get(member);
    }

    /**
     * A missing or null member gives defaultValue; other values convert as in getString.
     */
    public String getString(String member, String defaultValue) {
        String ret=getString(member);
        if(ret==null)
            ret=defaultValue;
        return ret;
    }

    /**
     * Serializes through org.json and wraps the result in a root element named type: toXML("rec")
     * on {"a":1} gives "<rec><a>1</a></rec>".
     */
    public String toXML(String type)
    {
        JSONObject object = new JSONObject(this.toJson());
        return "<"+type+">"+XML.toString(object)+"</"+type+">";
    }

    /**
     * Values are joined with commas, so {"a":"x","b":1} gives "x,1", and a null value appends
     * "null".
     */
    public String toCSV()
    {
        List<String> values=new ArrayList<>();
        for(Object k:this.keySet())
            values.add(this.getString((String) k));

        return String.join(",", values);
    }

    /**
     * Applies "$set" and then "$push" to this document in place; other keys in amendments are
     * ignored.
     */
    public void applyUpdate(Document amendments)
    {
        //apply any $set amendments:
        if(amendments.containsKey("$set"))
        {
            Document setDoc=amendments.getAsDocument("$set");
            for(Object fieldObject : setDoc.keySet())
            {
                String fieldName=(String)fieldObject;
                Object value=setDoc.get(fieldObject);
                // A dotted field only updates an existing path, and without its intermediate
                // member nothing is written; a plain field is appended, creating or replacing it.
                if(fieldName.contains(".")) {
                    this.setProjection(fieldName, value);
                }
                else
                    this.append(fieldName, value);
            }
        }
        //apply any $push amendments:
        if(amendments.containsKey("$push"))
        {
            Document pushDoc=amendments.getAsDocument("$push");
            for(Object fieldObject : pushDoc.keySet())
            {
                // Only a field that already holds a list is pushed to; missing or non-list fields
                // are skipped.
                Object supposedArray=this.getProjection((String)fieldObject);
                if(supposedArray instanceof java.util.List)
                {
                    // A map value is treated as a modifier document: with "$each" its items are
                    // inserted, and without it nothing is added.
                    if(pushDoc.get(fieldObject) instanceof Document)
                    {
                        Document pushDef=pushDoc.getAsDocument((String)fieldObject);
                        if(pushDef.containsKey("$each"))
                        {
                            List each=pushDef.getList("$each");
                            // Items go at the end unless "$position" is given; a negative position
                            // counts from the end, so -2 on five items means 3, and a position
                            // past the end falls back to appending.
                            int pos=((java.util.List) supposedArray).size();
                            boolean usePos=false;
                            if(pushDef.containsKey("$position"))
                            {
                                usePos=true;
                                pos=pushDef.getInteger("$position");
                                if(pos<0)
                                {
                                    pos=((java.util.List) supposedArray).size()+pos;
                                }
                                if(pos>((java.util.List) supposedArray).size())
                                {
                                    usePos=false;
                                }
                            }

                            // pos advances per item so a batch keeps its order: [a,b] at position
                            // 1 into [x,y,z] gives [x,a,b,y,z].
                            for(Object item:each)
                            {
                                if(usePos)
                                    ((java.util.List) supposedArray).add(pos,item);
                                else
                                    ((java.util.List) supposedArray).add(item);
                                pos++;
                            }
                        }
                    }
                    else
                        ((java.util.List) supposedArray).add(pushDoc.get(fieldObject));
                    this.setProjection((String)fieldObject, supposedArray);
                }
            }
        }
    }

    /**
     * Joins each document's toJson into JSON array text; an empty list gives "[]".
     */
    public static String stringify(List<Document> list)
    {
        StringBuilder d=new StringBuilder("[");
        boolean first=true;
        for(Document doc:list) {
            if (!first)
                d.append(",");
            d.append(doc.toJson());
            first=false;
        }
            d.append("]");
        return d.toString();
    }
}
