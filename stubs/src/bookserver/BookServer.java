// Stand-in book server for local development and tests: serves chapter lists, chapters, covers, categories, settings and version from data files.
package bookserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

public class BookServer
{
    static final String TEXT = "text/plain; charset=utf-8";

    static class Book
    {
        String id = "";
        String name = "";
        String author = "";
        String state = "0";
        List<String> tags = new ArrayList<>();
        String cover;
        List<String[]> chapters = new ArrayList<>(); // each {title, text lines ending in "\n"}
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File dir = new File(args.length > 1 ? args[1] : "stubs/data");
        HttpServer server = start(port, dir);
        System.out.println("BookServer listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port, File dataDir) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> handle(ex, dataDir));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        return server;
    }

    static void handle(HttpExchange ex, File dir) throws IOException
    {
        String type = TEXT;
        byte[] body;
        try
        {
            String path = ex.getRequestURI().getPath().substring(1);
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (path.equals("novelcover"))
            {
                Book b = find(dir, q);
                type = "image/png";
                body = b == null || b.cover == null ? null : image(dir, b.cover);
            }
            else if (path.startsWith("res/") && !path.equals("res/recommand.json"))
            {
                type = path.endsWith(".png") ? "image/png" : "application/octet-stream";
                body = image(dir, path.substring(4));
            }
            else
            {
                if (path.equals("res/recommand.json"))
                {
                    type = "application/json; charset=utf-8";
                }
                String text = text(path, q, dir, ex.getRequestHeaders().getFirst("Host"));
                body = text == null ? null : text.getBytes(StandardCharsets.UTF_8);
            }
        }
        catch (IOException | RuntimeException e)
        {
            body = null;
        }
        ex.getResponseHeaders().set("Content-Type", body == null ? TEXT : type);
        ex.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0)
        {
            ex.getResponseBody().write(body);
        }
        ex.close();
    }

    static String text(String path, Map<String, String> q, File dir, String host) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        switch (path)
        {
            case "novelchapterlist", "negupdatenovelchapterlist" ->
            {
                Book b = find(dir, q);
                if (b == null)
                {
                    return null;
                }
                sb.append(b.name).append('\n').append(b.author).append('\n').append(b.chapters.size()).append('\n');
                b.chapters.forEach(ch -> sb.append(ch[0]).append('\n'));
            }
            case "novelchapter" ->
            {
                Book b = find(dir, q);
                int index = Integer.parseInt(q.getOrDefault("index", ""));
                if (b == null || index < 0 || index >= b.chapters.size())
                {
                    return null;
                }
                sb.append(b.chapters.get(index)[0]).append('\n').append(b.chapters.get(index)[1]);
            }
            case "res/recommand.json" -> sb.append(recommend(dir, host));
            case "booklibrary" ->
            {
                for (Book b : books(dir))
                {
                    sb.append(String.join("\t", b.id, b.name, b.author, b.state, String.join(",", b.tags))).append('\n');
                }
            }
            case "clientsettings" ->
            {
                Properties p = props(new File(dir, "settings.properties"));
                for (String key : new TreeSet<>(p.stringPropertyNames()))
                {
                    sb.append(key).append('=').append(p.getProperty(key)).append('\n');
                }
            }
            case "clientversion" ->
            {
                Properties p = props(new File(dir, "version.properties"));
                for (String key : new String[] {"versionCode", "versionName", "url"})
                {
                    sb.append(p.getProperty(key, "")).append('\n');
                }
            }
            default ->
            {
                return null;
            }
        }
        return sb.toString();
    }

    static Map<String, String> query(String raw)
    {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&"))
        {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return q;
    }

    static Book parseBook(File file) throws IOException
    {
        Book b = new Book();
        boolean header = true;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
        {
            int colon = line.indexOf(':');
            if (header && line.isBlank())
            {
                header = false;
            }
            else if (header && !line.startsWith("#") && colon > 0)
            {
                String value = line.substring(colon + 1).trim();
                switch (line.substring(0, colon).trim())
                {
                    case "Id" -> b.id = value;
                    case "Name" -> b.name = value;
                    case "Author" -> b.author = value;
                    case "State" -> b.state = value;
                    case "Tags" -> Arrays.stream(value.split(",")).map(String::trim)
                        .filter(t -> !t.isEmpty()).forEach(b.tags::add);
                    case "Cover" -> b.cover = value.isEmpty() ? null : value;
                    default -> { }
                }
            }
            else if (!header && line.startsWith("## "))
            {
                b.chapters.add(new String[] {line.substring(3).trim(), ""});
            }
            else if (!header && !line.isBlank() && !b.chapters.isEmpty())
            {
                b.chapters.get(b.chapters.size() - 1)[1] += line + "\n";
            }
        }
        return b;
    }

    static List<Book> books(File dir) throws IOException
    {
        File[] files = new File(dir, "books").listFiles((d, n) -> n.endsWith(".txt"));
        if (files == null)
        {
            throw new FileNotFoundException("no books folder in " + dir);
        }
        Arrays.sort(files);
        List<Book> list = new ArrayList<>();
        for (File f : files)
        {
            list.add(parseBook(f));
        }
        return list;
    }

    static Book find(File dir, Map<String, String> q) throws IOException
    {
        String author = q.getOrDefault("author", "");
        for (Book b : books(dir))
        {
            if (b.name.equals(q.get("book")) && (author.isEmpty() || b.author.equals(author)))
            {
                return b;
            }
        }
        return null;
    }

    static byte[] image(File dir, String name) throws IOException
    {
        File f = new File(new File(dir, "images"), name);
        boolean ok = !name.isEmpty() && !name.contains("/") && !name.contains("..") && f.isFile();
        return ok ? Files.readAllBytes(f.toPath()) : null;
    }

    static String json(String s)
    {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String recommend(File dir, String host) throws IOException
    {
        List<String> items = new ArrayList<>();
        for (String line : Files.readAllLines(new File(dir, "categories.tsv").toPath(), StandardCharsets.UTF_8))
        {
            String[] f = line.split("\t", -1);
            if (line.startsWith("#") || f.length < 3)
            {
                continue;
            }
            String detail = Arrays.stream(f[2].split(",")).map(String::trim).filter(d -> !d.isEmpty())
                .map(BookServer::json).collect(Collectors.joining(", "));
            items.add("{\"name\": " + json(f[0].trim()) + ", \"imageUrl\": " + json("http://" + host + "/res/" + f[1].trim())
                + ", \"detail\": [" + detail + "]}");
        }
        return "[" + String.join(", ", items) + "]";
    }

    static Properties props(File file) throws IOException
    {
        Properties p = new Properties();
        try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))
        {
            p.load(r);
        }
        return p;
    }
}
