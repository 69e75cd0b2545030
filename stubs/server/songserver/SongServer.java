/*
 * Stand-in for the song server behind ProtocolManager (the real one can't be had): a plain JDK
 * program on the loopback address. It answers the app's POSTs in the app's own XML (XStream's
 * form: root "protocol", "_" in element names doubled) for register, login, like_songs and
 * update_req, and serves each vol's SQLite file encrypted with AES under the vol's key. Users and
 * likes are kept in memory.
 *
 *   java stubs/server/songserver/SongServer.java PORT [VOL_DIR]
 *
 * VOL_DIR holds vols.txt, one vol a line: name|last_update_date|decrypt_key|file.
 */
package songserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SongServer {
    private static final String GET_LIKE_SONGS = "TV_GETLIKE_SONG";

    static class User {
        String password;
        String name;
        String sex;
        String birthday;
        String likes = "";
    }

    private final Map<String, User> users = new ConcurrentHashMap<String, User>();
    private final File volDir;
    private HttpServer server;

    public SongServer(File volDir) {
        this.volDir = volDir;
    }

    public static void main(String[] args) throws Exception {
        SongServer songServer = new SongServer(new File(args.length > 1 ? args[1] : "stubs/server/vols"));
        int port = songServer.start(Integer.parseInt(args[0]));
        System.out.println("Song server on http://127.0.0.1:" + port + "/tvsongs/client-gate");
    }

    /** Listens on 127.0.0.1 at the port (0: a free one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                if ("GET".equals(exchange.getRequestMethod())) {
                    sendVol(exchange);
                } else {
                    byte[] answer = answer(new String(exchange.getRequestBody().readAllBytes(),
                            StandardCharsets.UTF_8), exchange.getRequestHeaders().getFirst("Host"));
                    exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
                    send(exchange, 200, answer);
                }
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, new byte[0]);
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private byte[] answer(String xml, String host) throws Exception {
        Element protocol = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        String body;
        if (child(protocol, "register") != null) {
            body = register(child(protocol, "register"));
        } else if (child(protocol, "login") != null) {
            body = login(child(protocol, "login"));
        } else if (child(protocol, "like__songs") != null) {
            body = likeSongs(child(protocol, "like__songs"));
        } else if (child(protocol, "update__req") != null) {
            body = update(child(protocol, "update__req"), host);
        } else {
            body = code("103");
        }
        return ("<protocol encoding=\"UTF-8\" version=\"1.0\">" + body + "</protocol>").getBytes(StandardCharsets.UTF_8);
    }

    private String register(Element register) {
        User user = new User();
        user.password = text(register, "user__pw");
        user.name = text(register, "user__name");
        user.sex = text(register, "sex");
        user.birthday = text(register, "birthday");
        return code(users.putIfAbsent(text(register, "login__name"), user) == null ? "100" : "201");
    }

    private String login(Element login) {
        String loginName = text(login, "login__name");
        User user = users.get(loginName);
        if (user == null) {
            return code("201");
        }
        if (!user.password.equals(text(login, "user__pw"))) {
            return code("202");
        }
        return code("100") + "<login>" + element("login__name", loginName) + element("user__name", user.name) + "</login>";
    }

    private String likeSongs(Element likeSongs) {
        String loginName = text(likeSongs, "login__name");
        String codeList = text(likeSongs, "code__list");
        User user = users.get(loginName);
        if (user == null) {
            return code("201");
        }
        if (!GET_LIKE_SONGS.equals(codeList)) {
            user.likes = codeList;
        }
        return code("100") + "<like__songs>" + element("login__name", loginName)
                + element("code__list", user.likes) + "</like__songs>";
    }

    /** The vols whose date is after the client's last update; "yyyy-MM-dd HH:mm:ss" sorts as text. */
    private String update(Element request, String host) throws Exception {
        String lastUpdateDate = text(request, "last__update__date");
        StringBuilder vols = new StringBuilder();
        for (String[] vol : vols()) {
            if (vol[1].compareTo(lastUpdateDate) > 0) {
                vols.append("<update__vol>").append(element("vol__name", vol[0]))
                        .append(element("last__update__date", vol[1]))
                        .append(element("file__size", String.valueOf(encrypt(vol).length)))
                        .append(element("url", "http://" + host + "/vols/" + vol[3]))
                        .append(element("decrypt__key", vol[2])).append("</update__vol>");
            }
        }
        if (vols.length() == 0) {
            return code("301");
        }
        return code("100") + "<update__req>" + element("last__update__date", lastUpdateDate) + vols + "</update__req>";
    }

    private void sendVol(HttpExchange exchange) throws Exception {
        String file = exchange.getRequestURI().getPath().replaceFirst("^/vols/", "");
        for (String[] vol : vols()) {
            if (vol[3].equals(file)) {
                send(exchange, 200, encrypt(vol));
                return;
            }
        }
        send(exchange, 404, new byte[0]);
    }

    private List<String[]> vols() throws IOException {
        List<String[]> vols = new ArrayList<String[]>();
        File list = new File(volDir, "vols.txt");
        if (list.exists()) {
            for (String line : Files.readAllLines(list.toPath(), StandardCharsets.UTF_8)) {
                String[] vol = line.split("\\|");
                if (vol.length == 4) {
                    vols.add(vol);
                }
            }
        }
        return vols;
    }

    /** The vol's SQLite file encrypted under its own key. */
    private byte[] encrypt(String[] vol) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(vol[2].getBytes(StandardCharsets.UTF_8), "AES"));
        return cipher.doFinal(Files.readAllBytes(new File(volDir, vol[3]).toPath()));
    }

    private static Element child(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagName(name);
        return nodes.getLength() > 0 ? (Element) nodes.item(0) : null;
    }

    private static String text(Element parent, String name) {
        Element element = child(parent, name);
        return element == null ? "" : element.getTextContent();
    }

    private static String code(String code) {
        return element("code", code);
    }

    private static String element(String name, String value) {
        String escaped = value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + escaped + "</" + name + ">";
    }
}
