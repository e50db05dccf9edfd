/*
 * Runs an aggregation pipeline, given as a list of single-key stage documents, as a chain of lazy
 * document streams. aggregateStage turns each stage into a stream. It picks the handler by the
 * first stage key it finds, passes in the previous stage's stream, and targets the collection, a
 * replica or another collection. closingStage links each new stream's close to its input.
 * Iterating collects the whole result once into a cached cursor, evaluateStream returns the stream
 * uncollected, and getMetadata merges sample output. A $saveContext stage sets a context document
 * whose fields fill ${name} placeholders in the arguments of the stages built after it.
 */
package com.galbeno.monster.db;

import com.galbeno.identiza.metadata.IdentizaSettings;
import com.galbeno.monster.external.ExternalData;
import com.galbeno.monster.external.RestAPI;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.text.StrLookup;
import org.apache.commons.lang3.text.StrSubstitutor;

public class AggregateIterable implements Iterable<Document>
{

	private List<Document>	pipeline;
	/**
	 * Default options for every stage; a stage's own "options" key replaces them wholesale, with
	 * no merging.
	 */
	private Document options;
	/**
	 * Result cached by evaluate; once set, later iterator() and first() calls reuse it without
	 * running the pipeline again.
	 */
	private DBCursor lazy = null;
	private ICollection collection;
	/**
	 * Starting input; when null, the first stage gets a null stream.
	 */
	private List<Document> in;
	/**
	 * One open writer per $peek target name, kept for this iterable's life so later documents
	 * append to the same file.
	 */
	private Map<String,PrintWriter> peekers = new HashMap<String,PrintWriter>();
	private boolean allowDiskUse = false;
	/**
	 * Set by $saveContext and read by processContext; while null, ${...} placeholders are left as
	 * written.
	 */
	private Document context;
	
	/**
	 * Without an input list, the pipeline starts from a null stream, which most stages replace
	 * with the whole collection.
	 */
	public AggregateIterable(ICollection c,List<Document> pipeline,Document options) 
	{
		this.pipeline = pipeline;
		this.options = options;
		collection = c;
	}
	
	public AggregateIterable(ICollection c,List<Document> in,List<Document> pipeline,Document options) 
	{
		this.pipeline = pipeline;
		this.options = options;
		collection = c;
		this.in = in;
	}

	@SuppressWarnings("unchecked")
	private Stream aggregateStage(Document stage,Stream<Document> in,Document options)
	{
		// a copy: the options are taken out of it, not out of the caller's pipeline
		Document pipeStage = new Document((Map)stage);
		// Kept local so a node option or a $switch changes the target for this stage only.
		ICollection collection = this.collection;
		Document stageoptions = options;
		if(pipeStage.containsKey("options"))
		{
			stageoptions = pipeStage.getAsDocument("options");
			pipeStage.remove("options");
		}
		// Picks the node: "default" means 0, other strings are parsed as integers, and numbers are
		// used directly; e.g. node "2" on a server whose node number is 0 sends the stage to
		// getReplicaConnections().get(2).
		if(stageoptions.containsKey("node"))
		{
			int nodeid = 0;
			if(stageoptions.get("node") instanceof String)
				if(stageoptions.getString("node").equalsIgnoreCase("default"))
					nodeid = 0;
				else
					nodeid = Integer.parseInt(stageoptions.getString("node"));
			if(stageoptions.get("node") instanceof Number)
				nodeid = stageoptions.getInteger("node");
			if(nodeid != DBServer.getNodeNum())
				collection = this.collection.getReplicaConnections().get(nodeid);
		}
		// Handlers are tried in this order and the first key present wins, so a stage document
		// holding two stage keys runs only the earlier one.
		if(pipeStage.containsKey("$match"))
			return collection.match(processContext(pipeStage.getAsDocument("$match")),in,stageoptions);
		if(pipeStage.containsKey("$find"))
			return collection.match(processContext(pipeStage.getAsDocument("$find")),in,stageoptions);
		if(pipeStage.containsKey("$findTasks"))
			return collection.findTasks(processContext(pipeStage.getAsDocument("$findTasks"))).stream();	
		if(pipeStage.containsKey("$analyze"))
			return collection.analyse(processContext(pipeStage.getAsDocument("$analyze")),in,stageoptions);
		if(pipeStage.containsKey("$deltas"))
			return collection.getDeltas();
		// The stages above receive the input as it is, possibly null; from here on a missing input
		// means every document of the collection.
		if(in == null)
			in = collection.findStream(new Document());
		if(pipeStage.containsKey("$limit"))
			return collection.limit(pipeStage.getLong("$limit"),in,stageoptions);
		if(pipeStage.containsKey("$validate"))
			return collection.validate(pipeStage.getString("$validate"),in,stageoptions);
		if(pipeStage.containsKey("$task"))
			return collection.task(processContext(pipeStage.getAsDocument("$task")),in,stageoptions);
		if(pipeStage.containsKey("$applyType"))
			return applyType(processContext(pipeStage.getAsDocument("$applyType")),this.mappings(in,pipeStage.getAsDocument("$applyType")));
		if(pipeStage.containsKey("$lookup"))
			return collection.lookup(processContext(pipeStage.getAsDocument("$lookup")),in,stageoptions);
		if(pipeStage.containsKey("$saveContext"))
		{
			// A map value becomes the context directly; any other value takes the first incoming
			// document as the context.
			if(pipeStage.get("$saveContext") instanceof Map)
				context =  pipeStage.getAsDocument("$saveContext");
			else
			{
				// findFirst is terminal: it runs the earlier stages now, while the pipeline is
				// still being built, and drops the rest of their output; later stages then start
				// from an empty stream, not from the collection.
				Optional<Document> newcontext = in.findFirst();
				if(newcontext.isPresent())
					context = newcontext.get();
			}
		    return Stream.empty();
		}
		if(pipeStage.containsKey("$join"))
			return collection.join(processContext(pipeStage.getAsDocument("$join")),in,stageoptions);
		if(pipeStage.containsKey("$minus"))
			return collection.minus(processContext(pipeStage.getAsDocument("$minus")),in,stageoptions);
		if(pipeStage.containsKey("$skip"))
			return collection.skip(pipeStage.getLong("$skip"),in,stageoptions);
		if(pipeStage.containsKey("$group"))
			return collection.group(processContext(pipeStage.getAsDocument("$group")),in,stageoptions);	
		if(pipeStage.containsKey("$out"))
			return collection.out(pipeStage.getString("$out"),in,stageoptions);
		if(pipeStage.containsKey("$writeRel"))
			return collection.writeRel(processContext(pipeStage.getAsDocument("$writeRel")),in,stageoptions);
		if(pipeStage.containsKey("$sort"))
			return collection.sort(processContext(pipeStage.getAsDocument("$sort")),in,stageoptions);	
		if(pipeStage.containsKey("$bucket"))
			return collection.bucket(processContext(pipeStage.getAsDocument("$bucket")),in,stageoptions);	
		if(pipeStage.containsKey("$fuzzySearch"))
			return collection.fuzzySearch(pipeStage.getString("$fuzzySearch"),in,stageoptions);	
		if(pipeStage.containsKey("$fuzzy"))
			return collection.fuzzyMatch(processContext(pipeStage.getAsDocument("$fuzzy")),in,stageoptions);	
		if(pipeStage.containsKey("$unwind"))
			return collection.unwind(processContext(pipeStage.getAsDocument("$unwind")),in,stageoptions);	
		if(pipeStage.containsKey("$filter"))
			return ICollection.filter(processContext(pipeStage.getAsDocument("$filter")),in,stageoptions);
		if(pipeStage.containsKey("$spinOut"))
			return collection.spinOut(processContext(pipeStage.getAsDocument("$spinOut")),in,stageoptions);	
		if(pipeStage.containsKey("$getRelated"))
			return collection.getRelated(processContext(pipeStage.getAsDocument("$getRelated")),in,stageoptions);	
		if(pipeStage.containsKey("$rematch"))
			return collection.rematch(processContext(pipeStage.getAsDocument("$rematch")),in,stageoptions);	
		if(pipeStage.containsKey("$classifierBuild"))
			return collection.classifierBuild(processContext(pipeStage.getAsDocument("$classifierBuild")),in,stageoptions);	
		if(pipeStage.containsKey("$classifierPredict"))
			return collection.classifierPredict(processContext(pipeStage.getAsDocument("$classifierPredict")),in,stageoptions);	
		if(pipeStage.containsKey("$arrf"))
			return collection.arrf(processContext(pipeStage.getAsDocument("$arrf")),in,stageoptions);	
		if(pipeStage.containsKey("$classifierTree"))
			return collection.classifierTree(processContext(pipeStage.getAsDocument("$classifierTree")),in,stageoptions);	
		if(pipeStage.containsKey("$coerce"))
			return collection.coerce(processContext(pipeStage.getAsDocument("$coerce")),in,stageoptions);	
		if(pipeStage.containsKey("$compare"))
			return collection.compare(processContext(pipeStage.getAsDocument("$compare")),in,stageoptions);	
		if(pipeStage.containsKey("$count"))
			return collection.count(processContext(pipeStage.getAsDocument("$count")),in,stageoptions);	
		if(pipeStage.containsKey("$first"))
			return collection.first(processContext(pipeStage.getAsDocument("$first")),in,stageoptions);	
		if(pipeStage.containsKey("$last"))
			return collection.last(processContext(pipeStage.getAsDocument("$last")),in,stageoptions);	
		if(pipeStage.containsKey("$between"))
			return collection.between(processContext(pipeStage.getAsDocument("$between")),in,stageoptions);	
		if(pipeStage.containsKey("$cluster"))
			return collection.cluster(processContext(pipeStage.getAsDocument("$cluster")),in,stageoptions);
		if(pipeStage.containsKey("$project"))
			return collection.project(processContext(pipeStage.getAsDocument("$project")),in,stageoptions);		
		if(pipeStage.containsKey("$restGet"))
			return RestAPI.executeGet(processContext(pipeStage.getAsDocument("$restGet")),in,stageoptions);
		if(pipeStage.containsKey("$readFile"))
			return ExternalData.readFile(processContext(pipeStage.getAsDocument("$readFile")),in,stageoptions);
		if(pipeStage.containsKey("$writeFile"))
			return ExternalData.writeFile(processContext(pipeStage.getAsDocument("$writeFile")),in,stageoptions);
		// peek is lazy, so nothing is printed until a later stage or the caller consumes the
		// stream.
		if(pipeStage.containsKey("$log"))
			return in.peek(doc -> System.out.println(doc.toJson()));
		if(pipeStage.containsKey("$peek"))
			return in.peek(doc -> peekTo(pipeStage.getString("$peek"), doc));
		if(pipeStage.containsKey("$readJDBC"))
			return ExternalData.readJDBC(processContext(pipeStage.getAsDocument("$readJDBC")),in,stageoptions);
		if(pipeStage.containsKey("$writeActiveMQ"))
			return ExternalData.writeActiveMQ(processContext(pipeStage.getAsDocument("$writeActiveMQ")),in,stageoptions);
		if(pipeStage.containsKey("$readActiveMQ"))
			return ExternalData.readActiveMQ(processContext(pipeStage.getAsDocument("$readActiveMQ")),in,stageoptions);
		// Duplicates are judged by Document equals and hashCode, and the set does not keep the
		// input order.
		if(pipeStage.containsKey("$distinct"))
			return in.collect(Collectors.toSet()).stream();
		if(pipeStage.containsKey("$empty"))
			return Stream.empty();
		// Ignores the incoming stream and starts a fresh one holding just this single document.
		if(pipeStage.containsKey("$new"))
			return Stream.of(processContext(pipeStage.getAsDocument("$new")));
		if(pipeStage.containsKey("$evaluate"))
			return collection.evaluate(processContext(pipeStage.getAsDocument("$evaluate")),in,stageoptions);
		// Appends the documents of the collection named by "with" that match "filter", or every
		// document when there is no filter; without "with" the input passes through unchanged.
		if(pipeStage.containsKey("$union"))
		{
			Document innerStage = processContext(pipeStage.getAsDocument("$union"));
			Document filter = new Document();
			if(innerStage.containsKey("filter"))
				filter = innerStage.getAsDocument("filter");
			if(innerStage.containsKey("with"))
				return Stream.concat(in, collection.getDatabase().getCollection(innerStage.getString("with")).find(filter).stream()); 
			return in;
		}
		if(pipeStage.containsKey("$switch"))
		{
			Document innerStage = processContext(pipeStage.getAsDocument("$switch"));	
			// Discards the incoming stream and reads from the named collection, or from the
			// current one when "to" is absent; the filter may be a map or JSON text.
			if(innerStage.containsKey("to"))
				collection = (Collection)collection.getDatabase().getCollection(innerStage.getString("to"));
			if(!innerStage.containsKey("filter")) return collection.find(new Document()).stream();
			if(innerStage.get("filter") instanceof Map)  return collection.find(innerStage.getAsDocument("filter")).stream();
			if(innerStage.get("filter") instanceof String)  return collection.find(Document.parse(innerStage.getString("filter"))).stream();
		}
		else
			if(pipeStage.containsKey("$split"))
			{
				try
				{
					Object innerPipelineText = pipeStage.get("$split");
					List<Document> list = null;
					// A string is parsed into a list whose text entries each become one branch
					// pipeline with no options; document entries are used as they are.
					if(innerPipelineText instanceof String)
					{
						list = (List<Document>)Document.parseListOrDocument((String)innerPipelineText);
						if(list.size()>0)
						{
							List<Document> olist = new ArrayList<Document>();
							for(Object o:list)
							{
								if((o instanceof String) || (o instanceof JsonPrimitive))
								{
									// text form: stages separated by '|', each written as command(args)
									o = o.toString();
									List<Document> pipeline = new ArrayList<Document>();
									// E.g. the text match({"a":1})|out(x) gives the stages
									// {$match:{a:1}} and {$out:"x"}.
									String[] stageTexts = ((String)o).split("\\|");
									for(String argString : stageTexts)
									{
										// Decoded only after splitting, so "&pipe;" can carry a
										// literal '|' inside one stage's arguments.
										argString = argString.replaceAll("&pipe;", "|");
										if(argString.indexOf("(")!=-1)
										{
											String command= argString.substring(0,argString.indexOf("("));
											if(command.startsWith("\""))
												command = command.substring(1);
											argString = argString.substring(argString.indexOf("(")+1);
											if(argString.indexOf(")")!=-1)
												argString = argString.substring(0,argString.lastIndexOf(")"));
											if(argString.startsWith("{") && (argString.indexOf("\\")>-1))
												argString = argString.replaceAll(Matcher.quoteReplacement("\\"), "");
											// Non-empty arguments that start with '{' are parsed
											// as a document; anything else is kept as a string
											// with double quotes, single quotes and backslashes
											// stripped.
											if(!(((argString.length())==0) ||  (!argString.trim().startsWith("{"))))
											{
												Document argDoc = Document.parse(argString);
												pipeline.add(new Document("$"+command.trim().replaceAll("\\\"|'|\\\\|", ""),argDoc));
											}
											else
												pipeline.add(new Document("$"+command.trim().replaceAll("\\\"|'|\\\\|", ""),argString.trim().replaceAll("\\\"|'|\\\\|", "")));

										}
									}
									olist.add(new Document("pipeline",pipeline));
								}
								else 
									if(o instanceof Document)
										olist.add(((Document)o));
							}
							list = olist;
						}
					}
					else
						list = (List<Document>)pipeStage.getList("$split");
					// Each key of the returned map is a branch holding "pipeline" and "options",
					// mapped to the input documents routed to it.
					Map<Document, List<Document>> ret = collection.split(list,in,stageoptions);
					Stream<Document> out = null;
					for(Document path:ret.keySet())
					{ 
						List<Document> innerPipeline = (List<Document>)path.get("pipeline");
						List<Document> innerIn = ret.get(path);
						Document innerOptions = path.getAsDocument("options");
						// Each branch runs as a nested aggregation over its own documents, and the
						// branch outputs are concatenated in key order.
						AggregateIterable aggInner = new AggregateIterable(collection,innerIn,innerPipeline,innerOptions);
						if(out==null)
							out = aggInner.evaluateStream();									
						else
							out = Stream.concat(out, aggInner.evaluateStream());
					}											
					return out;

				}
				catch(Exception e)
				{
					// Any failure while building the branches becomes a single output document
					// holding the error text.
					e.printStackTrace();
					return Stream.of(new Document("Error", e.toString()));
				}
			}
							

		// Unrecognized stage keys pass the input through untouched.
		return in;
	}

	private Stream<Document> mappings(Stream<Document> in,Document stage)
	{
		// Runs the "mappings" script over the input before applyType; without that key the input
		// goes on unchanged.
		if(stage.containsKey("mappings"))
			return collection.script(stage.getAsDocument("mappings"), in, stage.getAsDocument("metadata"));
		else
			return in;
	}
	
	private Stream<Document> applyType(Document definition,Stream<Document> in)
	{
		return in.map(doc -> doc);
	}

	@SuppressWarnings("unchecked")
	private Document processContext(Document indoc)
	{
		// Rewrites the stage arguments in place, replacing ${name} in strings, in nested maps and
		// in lists one level deep; e.g. with context {id:7}, {q:"x${id}"} becomes {q:"x7"}.
		if(context==null || indoc == null) return indoc;
    	StrSubstitutor sub = new StrSubstitutor(new DocumentStrLookup(context));
		for(Object key:indoc.keySet())
		{
			Object value = indoc.get((String)key);
			if(value instanceof String)
			{
				if(((String)value).contains("${"))
				{
					value = sub.replace((String)value);
					// append overwrites the existing key, so the caller's document is changed as
					// well as returned.
					indoc.append((String)key, value);
				}
			}	
			else 
   			if(value instanceof Map)
			{
		    	// Nested maps are copied before substitution, so only the copy carries the
		    	// replaced values.
		    	value = processContext(new Document((Map)value));
				indoc.append((String)key, value);												
			}
			else 
	   			if(value instanceof List)
		    	{
					List newList = new ArrayList();
		    		for(Object listVal : (List)value)
		    		{
		    			if(listVal instanceof String)
		    			{
		    				if(((String)listVal).contains("${"))
		    				{
		    					listVal = sub.replace((String)listVal);
		    				}		
		    			}
		    			else 
		    	   			if(listVal instanceof Map)
		    				{
		    					listVal = processContext(new Document((Map)listVal));
		    				}
		    			newList.add(listVal);
		    		}
					indoc.append((String)key, newList);
		    	}
		}
		return indoc;
	}

			
	/**
	 * Runs the pipeline without the stages keyed $out, $writeRel, $writeFile, $writeActiveMQ,
	 * $snowFlakeStage or $soap, then merges up to 1000 output documents into one, later documents
	 * overwriting earlier keys.
	 */
	public Document getMetadata()
	{
		Stream<Document> output = null;
		if(in != null)
		{
				output = in.stream();
		}
		for(Document pipeStage : this.pipeline)
			if(!((pipeStage.containsKey("$out"))|| (pipeStage.containsKey("$writeRel")) || 
				(pipeStage.containsKey("$writeFile")) || (pipeStage.containsKey("$writeActiveMQ")) ||
				(pipeStage.containsKey("$snowFlakeStage")) || (pipeStage.containsKey("$soap"))))
					output = closingStage(pipeStage,output,this.options);
		Document outputD = new Document();
		if(output!=null)
		{
			output.limit(1000).forEach(doc -> outputD.putAll(doc));
			// Closing the last stream closes every earlier one through the onClose links
			// closingStage adds.
			output.close();
		}
		return outputD;
	}
	
	/**
	 * Synchronized because the map of writers and each writer are shared by every $peek stage of
	 * this iterable.
	 */
	private synchronized Document peekTo(String where,Document doc)
	{
		boolean first = false;
		where = where.replaceAll("\\\"|'", "");
		try
		{
			if(!peekers.containsKey(where))
			{
				String root = IdentizaSettings.getApplicationRootPath("tmp")+ File.separator;
				File dest = new File(root +where);
				// A target whose canonical path leaves the tmp root is not written, and the
				// document passes on unchanged.
				if(!isWithin(new File(root), dest))
					return doc;
				// Creates the parent directories of the target file before the writer opens it.
				File fpath = new File(dest.getAbsolutePath().substring(0, dest.getAbsolutePath().lastIndexOf(File.separator)));
				if(!fpath.exists()) fpath.mkdirs();
				peekers.put(where, new PrintWriter(dest));
				first = true;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			return doc;
		}
		PrintWriter peek = peekers.get(where);
		// Every document after the first is preceded by a "," line.
		if(!first) peek.println(",");
		peek.print(doc.toJson());
		peek.flush();
		return doc;
	}

	/**
	 * Compares canonical paths, so ".." parts and links are resolved before the check.
	 */
	private static boolean isWithin(File base, File file) throws IOException
	{
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// The trailing separator stops a sibling such as /tmp/ab from counting as inside /tmp/a.
		if(!basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		return filePath.startsWith(basePath);
	}

	/**
	 * Builds the stream chain once and collects it into a list-backed cursor that is cached in
	 * lazy.
	 */
	private DBCursor evaluate()
	{
		if(lazy==null)
		{
			Stream<Document> output = null;
			if(in != null)
				output = in.stream();
			for(Document pipeStage : this.pipeline)
				output = closingStage(pipeStage,output,this.options);
			if(output!=null)
			{
				lazy = new DBCursor( output.collect(Collectors.toList()));
				output.close();
			}
		}
		return lazy;
	}

	/**
	 * Builds a fresh chain on every call, without caching; the caller must consume and close the
	 * result.
	 */
	protected Stream<Document> evaluateStream()
	{
		Stream<Document> output = null;
		if(in != null)
			output = in.stream();
		for(Document pipeStage : this.pipeline)
			output = closingStage(pipeStage,output,this.options);
		return output;
	}

	// a stage whose stream, when closed, closes the stream it was given (a file a stage before it reads)
	private Stream<Document> closingStage(Document stage,Stream<Document> in,Document options)
	{
		Stream<Document> out = aggregateStage(stage,in,options);
		// Links only when the stage returns a new stream; when out is in, linking would make the
		// stream close itself, and with a null there is nothing to link.
		return (in == null || out == null || out == in) ? out : out.onClose(in::close);
	}

	@Override
	public Iterator<Document> iterator()
	{
		return this.evaluate();
	}
	

	/**
	 * Stores the flag and returns this, so calls can be chained.
	 */
	public AggregateIterable allowDiskUse(boolean allow)
	{
		this.allowDiskUse = allow;
		return this;
	}
	
	private class DocumentStrLookup extends StrLookup
	{
		private Document doc;
		
		public DocumentStrLookup(Document doc)
		{
			this.doc = doc;
		}
		
		@Override
		public String lookup(String key)
		{
			// Returns null for a missing path, so StrSubstitutor leaves that ${...} placeholder as
			// written.
			return java.util.Objects.toString(doc.getProjection(key), null);
		}

		
	}

	public Document first()
	{
		// Uses the cached result, running the whole pipeline only on the first call.
		return this.evaluate().first();
	}
	
}
