package com.galbeno.monster.external;

import com.galbeno.monster.db.Document;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.stream.Stream;

public class RestAPI {

    /**
     * The $restGet stage: { "url": "http://..." }. The JSON answer replaces the incoming stream:
     * an object gives one document, an array each of its objects. A failed call is printed and
     * gives no documents.
     */
    public static Stream<Document> executeGet(Document rgopt, Stream<Document> in, Document options) {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(rgopt.getString("url"))).GET().build();
            HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() / 100 != 2) {
                System.out.println("$restGet " + rgopt.getString("url") + " answered " + response.statusCode());
                return Stream.empty();
            }
            Object answer = Document.parseListOrDocument(response.body());
            if (answer instanceof Document) {
                return Stream.of((Document) answer);
            }
            if (answer instanceof List) {
                return ((List<Object>) answer).stream().filter(o -> o instanceof Document).map(o -> (Document) o);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Stream.empty();
    }
}
