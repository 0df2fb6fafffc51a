/*
 * Stand-in for the online dictionary (www.hyperdic.net) that 001_gui's WordnetRelationship reads:
 * an HTTP server on this machine that answers /dic/<word>.htm with the one table line the measure
 * parses (Synonyms, Narrower, Broader), built from the WordNet 3.1 data of extjwnl. The program
 * reaches it as its HTTP proxy (-Dhttp.proxyHost / -Dhttp.proxyPort), so its URL stays as written.
 */
package stub.wordnet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.sf.extjwnl.JWNLException;
import net.sf.extjwnl.data.IndexWord;
import net.sf.extjwnl.data.PointerUtils;
import net.sf.extjwnl.data.Synset;
import net.sf.extjwnl.data.Word;
import net.sf.extjwnl.data.list.PointerTargetNode;
import net.sf.extjwnl.data.list.PointerTargetNodeList;
import net.sf.extjwnl.dictionary.Dictionary;

public class DictionaryServer {

    private final Dictionary dictionary;
    private final HttpServer server;

    public DictionaryServer(int port) throws IOException, JWNLException {
        dictionary = Dictionary.getDefaultResourceInstance();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/dic/", this::answer);
    }

    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/dic/".length()).replaceAll("\\.htm$", "");
        String word = URLDecoder.decode(name, StandardCharsets.UTF_8);
        byte[] page;
        int status = 200;
        try {
            page = page(word).getBytes(StandardCharsets.UTF_8);
        } catch (JWNLException e) {
            page = e.toString().getBytes(StandardCharsets.UTF_8);
            status = 500;
        }
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, page.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(page);
        }
    }

    /**
     * The page of a word: its synonyms, narrower and broader words over all its senses.
     */
    String page(String word) throws JWNLException {
        Set<String> synonyms = new LinkedHashSet<>();
        Set<String> narrower = new LinkedHashSet<>();
        Set<String> broader = new LinkedHashSet<>();
        for (IndexWord indexWord : dictionary.lookupAllIndexWords(word).getIndexWordArray()) {
            for (Synset sense : indexWord.getSenses()) {
                addWords(sense.getWords(), synonyms);
                for (PointerTargetNode node : PointerUtils.getDirectHyponyms(sense)) {
                    addWords(node.getSynset().getWords(), narrower);
                }
                PointerTargetNodeList hypernyms = PointerUtils.getDirectHypernyms(sense);
                for (PointerTargetNode node : hypernyms) {
                    addWords(node.getSynset().getWords(), broader);
                }
            }
        }
        synonyms.removeIf(word::equalsIgnoreCase);
        return "<html><body>\n<table><caption>" + word + "</caption>"
            + row("Synonyms", synonyms) + row("Narrower", narrower) + row("Broader", broader)
            + "</table>\n</body></html>\n";
    }

    private static void addWords(List<Word> words, Set<String> into) {
        for (Word w : words) {
            into.add(w.getLemma().replace(' ', '_'));
        }
    }

    private static String row(String header, Set<String> words) {
        StringBuilder row = new StringBuilder("<tr><th>" + header + "</th><td>");
        String separator = "";
        for (String w : words) {
            row.append(separator).append("<a href=\"/dic/").append(w).append(".htm\">").append(w).append("</a>");
            separator = ", ";
        }
        return row.append("</td></tr>").toString();
    }

    /**
     * Usage: DictionaryServer [port], 8089 by default.
     */
    public static void main(String[] args) throws Exception {
        int port = new DictionaryServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089).start();
        System.out.println("Dictionary stand-in listening on 127.0.0.1:" + port);
    }
}
