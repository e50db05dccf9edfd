/*
 * Moves documents between files and streams: readFile turns a JSON-lines or CSV file into a
 * parallel document stream, and writeFile drains a stream into a file as JSON or CSV lines. A
 * settings document supplies filename, type, charset, delimiter, quote and overwrite, and a
 * missing type means JSON. The JDBC and ActiveMQ entries only print a notice and return one Error
 * document.
 */
package com.galbeno.monster.external;

import au.com.bytecode.opencsv.CSVReader;

import com.galbeno.monster.db.Document;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class ExternalData {

	/**
	 * Read a file of JSON or CSV data into a stream of output
	 * 
	 * readFile Input options { 'filename':'../Simpsons.json' 'type':"JSON",
	 * "delimiter":",", "quote" :"#", "charset": "UTF8" }
	 * 
	 * Uses opencsv to read in CSV files. It assumes the first line is the
	 * header line
	 * 
	 * @param rfopt
	 *            options document as above.
	 * 
	 * @return A stream of documents representing the rows in the file, or null
	 *         if the file is missing, the type is unknown or reading fails
	 */
	public static Stream<Document> readFile(Document rfopt,
			Stream<Document> in, Document options) {
		try {
			if (rfopt.containsKey("filename")) {
				File f = new File(rfopt.getString("filename"));
				if (!f.exists()) {
					return null;
				}
			}

			if (!rfopt.containsKey("filename")) {
				return null;
			}

			if (!rfopt.containsKey("type")
					|| rfopt.getString("type").equalsIgnoreCase("JSON")) {
				BufferedReader reader = new BufferedReader(new FileReader(
						rfopt.getString("filename")));
				// Each line is parsed as one JSON document, and closing the returned stream closes
				// the reader.
				return reader.lines().parallel().map ( line -> Document.parse(line)).onClose(() -> {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				});
			} else if (rfopt.getString("type").equalsIgnoreCase("CSV")) {
				CSVReader csv = null;
				String charset = "UTF8";
				if (rfopt.containsKey("charset")) {
					charset = rfopt.getString("charset");
				}
				// Only the first character of delimiter and quote counts, and a quote given
				// without a delimiter is ignored.
				if (rfopt.containsKey("delimiter") && rfopt.containsKey("quote")) {
					csv = new CSVReader(new InputStreamReader(new FileInputStream(
							rfopt.getString("filename")), charset),
							rfopt.getString("delimiter").charAt(0), rfopt.getString(
									"quote").charAt(0));

				} else if (rfopt.containsKey("delimiter")) {
					csv = new CSVReader(new InputStreamReader(new FileInputStream(
							rfopt.getString("filename")), charset),
							rfopt.getString("delimiter").charAt(0));

				} else {
					csv = new CSVReader(new InputStreamReader(new FileInputStream(
							rfopt.getString("filename")), charset));
				}

				try {
					String[] columns = csv.readNext();
					List<String> cols = new ArrayList<>();
					for (String col : columns) {
						StringBuilder sb = new StringBuilder();

						for (char c : col.toCharArray()) {
							// Keeps every character except NUL and the byte order mark U+FEFF,
							// which can lead the first header name.
							if (c > 0 && c != '\uFEFF') {
								sb.append(c);
							}
						}
						cols.add(sb.toString());
					}
					
					// All rows are read into memory first, so closing the reader in the finally
					// block leaves the returned stream intact.
					return csv.readAll().parallelStream().map (dcolumns -> {
						//Header line supplies the keys
						
						Document out = new Document();

						// Keys follow header position: a short row omits trailing keys and extra
						// values are dropped, so header a,b,c with row 1,2 gives {a:1, b:2}.
						int pos = -1;
						for (String col : cols) {
							pos++;
							if (dcolumns.length > pos) {
								out.append(col, dcolumns[pos]);
							}
						}
						return out;
					});
				} finally {
					csv.close();
				}

			}

			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Reached after a caught exception or for a type that is neither JSON nor CSV.
		return null;

	}

	public static Stream writeFile(Document settings,
			Stream<Document> in, Document options) {

		try {
			
			
			// Overwrite defaults to true, and only an explicit false on an existing file switches
			// to appending.
			boolean overwrite = true;
			if (settings.containsKey("overwrite")) {
				overwrite = settings.getBoolean("overwrite", true);
				
			}
			if (settings.containsKey("filename")) {
				File f = new File(settings.getString("filename"));
				PrintWriter pw;
				if( f.exists() && overwrite) {
					pw = new PrintWriter(settings.getString("filename"));
				}else if ( f.exists() && !overwrite) {
					pw = new PrintWriter(new FileOutputStream(new File(settings.getString("filename")), true));
				}else {
					pw = new PrintWriter(settings.getString("filename"));
				}
				try {
					if (!settings.containsKey("type")
							|| settings.getString("type").equalsIgnoreCase("JSON")) {
						// The stream is made sequential so lines reach the single PrintWriter one
						// at a time and in stream order.
						in.sequential().forEach ( doc -> {
							pw.println(doc.toJson());
						});
					} else if (settings.containsKey("type")
							&& settings.getString("type").equalsIgnoreCase("CSV")) {
						in.sequential().forEach ( doc -> {
							pw.println(doc.toCSV());
						});
					}
				} finally {
					pw.flush();
					pw.close();
				}
			}
			
		
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// Only a file that cannot be opened becomes an error document, and other exceptions
			// reach the caller.
			return Stream.of(new Document("Error", e.toString()));
		}
		// Success, a missing filename and an unknown type all give null, the last after the file
		// was already opened and, with overwrite on, emptied.
		return null;
	}
	public static Stream readJDBC(Document settings,
			Stream<Document> in, Document options) {
    	System.out.println("readJDBC Not supported in community edition");
    	return Stream.builder().add(new Document("Error","readJDBC Not supported in community edition")).build();
    }
	public static Stream readActiveMQ(Document settings,
			Stream<Document> in, Document options) {
    	System.out.println("readActiveMQ Not supported in community edition");
    	return Stream.builder().add(new Document("Error","readActiveMQ Not supported in community edition")).build();
    }
	
	public static Stream writeActiveMQ(Document settings,
			Stream<Document> in, Document options) {
    	System.out.println("writeActiveMQ Not supported in community edition");
    	return Stream.builder().add(new Document("Error","writeActiveMQ  Not supported in community edition")).build();
    }

}
