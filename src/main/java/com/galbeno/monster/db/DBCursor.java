/*
 * Wraps a query result either as an in-memory list of Documents or as a lazy Stream, and almost
 * every method branches on which of the two fields is set. The Object constructor turns many
 * result shapes into the list, wrapping scalars and non-Document elements in single-key Documents;
 * a Stream is kept unread. The class is both Iterable and its own Iterator: list reads advance
 * position, while stream reads share one iterator built on first use. streamGet instead pumps the
 * stream through a bounded queue filled by a background thread, and destroy empties all of this
 * state.
 */
package com.galbeno.monster.db;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DBCursor implements Iterable<Document>, Iterator<Document> {

  private List<Document> cursor;
  private Stream<Document> stream;
  /**
   * Index of the next list element returned by next(); it only grows and is never reset, so
   * iterator() walks are independent of it.
   */
  private int position = 0;

  /**
   * Kept so repeated iterator() calls in stream mode share progress; first() calls iterator()
   * twice and gets the same object both times.
   */
  private Iterator<Document> streamIterator;

  LinkedBlockingQueue<Document> queue;
  Thread background;

  private AtomicBoolean inProgress;

  /**
   * Stores the given list itself, so add and extend write into the caller's list.
   */
  DBCursor(List<Document> inlist) {
    this.cursor = inlist;
  }

  public DBCursor() {
    this.cursor = new ArrayList<Document>();
  }

  /**
   * Example: "abc" becomes one Document {"String": "abc"}, and the list [7, someMap] becomes
   * {"value": 7} plus a Document built from the map. A Stream is kept unread, and a type matching
   * no branch leaves both fields null, so reads return null, 0 or false.
   */
  public DBCursor(Object ret) {
    if (ret == null) {
      this.cursor = new ArrayList<Document>();
    } else
    if (ret instanceof Document) {
      this.cursor = new ArrayList<Document>();
      this.cursor.add((Document) ret);
    } else
    if (ret instanceof String) {
      this.cursor = new ArrayList<Document>();
      this.cursor.add(new Document("String", ret));
    } else
    if (ret instanceof Number) {
      this.cursor = new ArrayList<Document>();
      this.cursor.add(new Document("Number", ret));
    } else
    if (ret instanceof List) {
      this.cursor = new ArrayList<Document>();
      for (Object o : (List) ret) {
        if (o instanceof Document) {
          this.cursor.add((Document) o);
        } else
        if (o instanceof Map) {
          this.cursor.add(new Document((Map) o));
        } else {
          this.cursor.add(new Document("value", o));
        }
      }
    } else
    if (ret instanceof Set) {
      this.cursor = new ArrayList<Document>();
      for (Object o : (Set) ret) {
        if (o instanceof Document) {
          this.cursor.add((Document) o);
        } else
        if (o instanceof Map) {
          this.cursor.add(new Document((Map) o));
        } else {
          this.cursor.add(new Document("value", o));
        }
      }
    } else
    if (ret instanceof AggregateIterable) {
      this.cursor = new ArrayList<>();
      Iterator<Document> it = ((AggregateIterable) ret).iterator();
      if (it != null) {
        while (it.hasNext()) {
          Object o = it.next();
          if (o instanceof Document) {
            this.cursor.add((Document) o);
          } else {
            this.cursor.add(new Document("value", o));
          }
        }
      }
    } else
    if (ret instanceof Iterable) {
      this.cursor = new ArrayList<Document>();
      Iterable it = (Iterable) ret;
      if (it != null) {
        for (Object o : it) {
          if (o instanceof Document) {
            this.cursor.add((Document) o);
          } else {
            this.cursor.add(new Document("value", o));
          }
        }
      }
    } else
    if (ret instanceof Stream) {
      this.stream = (Stream) ret;
    }

  }

  /**
   * Appends d's documents to this list and returns this for chaining; in stream mode nothing is
   * added.
   */
  public DBCursor extend(DBCursor d) {
    if (cursor != null)
        d.forEach(cursor::add);
    return this;
  }

  public void add(Document d) {
    if (cursor != null)
        cursor.add(d);
  }

  /**
   * Returns the live backing list, so changes through it show up in this cursor; null in stream
   * mode.
   */
  public java.util.Collection<? extends Document> list() {
    if (cursor != null) {
      return cursor;
    }
    return null;
  }

  @Override
  public Iterator<Document> iterator() {
    if (cursor != null) {
      return cursor.iterator();
    }
    if (stream != null) {
      if (streamIterator == null) {
        streamIterator = stream.iterator();
      }
      return streamIterator;
    }
    return null;
  }

  /**
   * Example: a list of five with limit(2) gives its first two. In stream mode the new cursor wraps
   * a lazy limited view of this stream, which then belongs to the new cursor.
   */
  public DBCursor limit(long limit) {
    if (cursor != null) {
      return new DBCursor(cursor.stream().limit(limit).collect(Collectors.toList()));
    } else
    if (stream != null) {
        return new DBCursor(stream.limit(limit));
    } else
    return null;
  }

  public DBCursor skip(long skip) {
    if (cursor != null) {
      return new DBCursor(cursor.stream().skip(skip).collect(Collectors.toList()));
    } else
    if (stream != null) {
        return new DBCursor(stream.skip(skip));
    } else
    return null;
  }

  /**
   * In stream mode this takes one element off the shared iterator, so later reads start after it.
   */
  public Document first() {
    if (cursor != null && cursor.size() > 0) {
      return cursor.get(0);
    }
    if (stream != null) {
      if (iterator().hasNext()) {
        return iterator().next();
      }
    }
    return null;
  }

  /**
   * In stream mode this drains the shared iterator to reach the end.
   */
  public Document last() {
    if (cursor != null && cursor.size() > 0) {
      return cursor.get(cursor.size() - 1);
    }
    if (stream != null) {
      Document last = null;
      while (hasNext()) {
        last = next();
      }
      return last;
    }
    return null;
  }

  public int count() {
    if (cursor != null) {
      return cursor.size();
    }
    if (stream != null) {
      // Counting is a terminal operation, so the stream cannot be iterated again afterwards; the
      // long result is cast to int.
      return (int) stream.count();
    }
    return 0;
  }

  /**
   * List mode yields a fresh stream per call; stream mode always hands back the same stream
   * object.
   */
  public Stream<Document> stream() {
    if (this.stream == null && this.cursor != null) {
        return this.cursor.stream();
    }
    return this.stream;
  }

  @Override
  public boolean hasNext() {
    if (cursor != null) {
      if (position < cursor.size()) {
        return true;
      } else {
        return false;
      }
    }
    if (stream != null) {
      return iterator().hasNext();
    }
    return false;
  }

  /**
   * Returns null at the end rather than throwing NoSuchElementException, so callers loop on
   * hasNext() or test for null.
   */
  @Override
  public Document next() {
    if (stream != null) {
      return hasNext() ? iterator().next() : null;
    }
    if (cursor == null || !hasNext()) {
        toggleInProgress(false);
        return null;
    }
    // The progress flag is true only while one element is being read.
    toggleInProgress(true);
    Object next = cursor.get(position++);
    if (next instanceof Document) {
        toggleInProgress(false);
        return (Document) next;
    }
    toggleInProgress(false);
    return null;
  }

  /**
   * Keys are compared in sortSpec order and the first key that differs decides. Example: spec
   * {age: -1, name: 1} with ages 30 and 25 gives compare(30, 25) = 1, times -1 = -1, so age 30
   * sorts first. Numbers compare as doubles, so Integer 2 equals Double 2.0. With a null spec
   * every pair is equal and the stream order is kept.
   */
  public Iterable<Document> sort(Document sortSpec) {
     return stream().sorted(new Comparator<Object>() {

         @Override
         public int compare(Object doc1, Object doc2) {
           int c = 0;
           if (sortSpec != null) {
             for (Object key : sortSpec.keySet()) {
               Object v1 = ((Document) doc1).getProjection((String) key);
               Object v2 = ((Document) doc2).getProjection((String) key);
               // Any direction value multiplies the result, so -1 reverses the order; a missing
               // direction means ascending.
               int dir = sortSpec.getInteger((String) key, 1);
               if (v1 instanceof String && v2 instanceof String) {
                  c = v1.toString().compareTo(v2.toString()) * dir;
               } else
               if (v1 instanceof Number && v2 instanceof Number) {
                  c = Double.valueOf(((Number) v1).doubleValue()).compareTo(Double.valueOf(((Number) v2).doubleValue())) * dir;
               } else
               if (v1 instanceof java.util.Date && v2 instanceof java.util.Date) {
                   c = (((Date) v1).compareTo(((Date) v2))) * dir;
               } else
               if (v1 instanceof Boolean && v2 instanceof Boolean) {
                  c = (((Boolean) v1).compareTo(((Boolean) v2))) * dir;
               } else
               if (v1 instanceof List && v2 instanceof List) {
                  // lists are compared by their first elements
                  Iterator iterator = ((List) v1).iterator();
                  // An empty list, or first elements of differing kinds, leaves this key equal, so
                  // the next key decides.
                  if (iterator.hasNext()) {
                    Object it1 = iterator.next();
                     Iterator iterator1 = ((List) v2).iterator();
                     if (iterator1.hasNext()) {
                       Object it2 = iterator1.next();
                       int firstCompare = 0;
                       if (it1 instanceof String && it2 instanceof String) {
                         firstCompare = it1.toString().compareTo(it2.toString()) * dir;
                       } else
                       if (it1 instanceof Number && it2 instanceof Number) {
                         firstCompare = Double.valueOf(((Number) it1).doubleValue()).compareTo(Double.valueOf(((Number) it2).doubleValue())) * dir;
                       } else
                       if (it1 instanceof java.util.Date && it2 instanceof java.util.Date) {
                           firstCompare = (((Date) it1).compareTo(((Date) it2))) * dir;
                       } else
                       if (it1 instanceof Boolean && it2 instanceof Boolean) {
                         firstCompare = (((Boolean) it1).compareTo(((Boolean) it2))) * dir;
                       }
                       c = firstCompare;
                     }
                  }
               } else {
                   // Values of different kinds are ordered by kind: ascending, null sorts before 5
                   // because rank 0 is less than 1.
                   c = Integer.compare(rank(v1), rank(v2)) * dir;
               }
               if (c != 0) return c;
             }
           }
           return c;
         }
      }).collect(Collectors.toList());

  }

  /**
   * Only the keys of the projection are used and its values are ignored; each output holds just
   * those keys. The list keeps input order even though mapping runs in parallel.
   */
  public Iterable<Document> projection(Document projection) {
      return stream().parallel().map((doc) -> {
          Document projected = new Document();
          for (Object k : projection.keySet()) {
            projected.append((String) k, doc.getProjection((String) k)); 
          }
          return projected;
      }).collect(Collectors.toList());
  }

  // The place of a value's kind in a sort, for values not compared by value: a missing one first.
  static int rank(Object v) {
    return v == null ? 0 : v instanceof Number ? 1 : v instanceof String ? 2 : v instanceof Date ? 3 : v instanceof Boolean ? 4 : v instanceof List ? 5 : 6;
  }

  /**
   * Acts only when the backing list object is also an AggregateIterable; otherwise it just returns
   * this.
   */
  public DBCursor allowDiskUse(boolean b) {
      if (cursor instanceof AggregateIterable) {
        ((AggregateIterable) cursor).allowDiskUse(b);
      }
      return this;
  }

  public boolean isStream() {
    return (this.stream != null);
  }

  /**
   * Interrupts the producer thread of streamGet; afterwards hasNext is false and count is 0.
   */
  public void destroy() {
    if (this.queue != null) this.queue.clear();
    if (background != null) this.background.interrupt();
    this.queue = null;
    this.background = null;
    this.stream = null;
    this.cursor = null;
  }

  /**
   * Set by the producer's finally block once the stream is done, so the consumer stops after the
   * queue drains.
   */
  AtomicBoolean stop = new AtomicBoolean(false);
  /**
   * The first call starts the producer, which works in list mode too, because stream() then
   * streams the list. The queue holds at most 100 documents, and a blocked producer retries every
   * 100 ms until there is room.
   */
  public Document streamGet() {
      if (queue == null) {
          queue = new LinkedBlockingQueue<Document>(100);
          // feed the stream into a bounded queue on a background thread
          background = new Thread(new Runnable() {

            @Override
            public void run() {
                // try-with-resources closes the stream whether iteration ends or fails.
                try (Stream<Document> all = stream()) {
                all.forEachOrdered((doc) -> {
                    try {
                        while (!queue.offer(doc, 100, TimeUnit.MILLISECONDS)) {
                        }
                    } catch (Exception e1) {
                    }
                });
                } finally {
                stop.set(true);
                }
            }
          });
          background.start();
      }
      try {
              Document d = null;
              // Each poll waits up to one second; the loop keeps going while the producer runs or
              // documents remain, and returns null once both are exhausted.
              while (d == null && (stop.get() == false || queue.peek() != null)) {
                toggleInProgress(true);
                d = queue.poll(1000, TimeUnit.MILLISECONDS);
              }
              toggleInProgress(false);
          return d;
      } catch (InterruptedException e) {
          return null;
      }
  }

  /**
   * Created on first use; setInProgress lets a caller pass in a shared flag so it sees these
   * toggles.
   */
  public void toggleInProgress(boolean b) {
    if (inProgress == null) {
      inProgress = new AtomicBoolean(b);
    } else {
      inProgress.set(b);
    }
  }

  public void setInProgress(AtomicBoolean ab) {
    this.inProgress = ab;
  }

  private String statement;
  public void setStatement(String statement) {
    this.statement = statement;
  }
}
