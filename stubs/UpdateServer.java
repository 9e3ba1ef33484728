/*
 * Стенд сервера обновлений (stand-in): не настоящий сервер обновлений, а его замена на этой машине.
 * Запуск из корня проекта: java stubs/UpdateServer.java [папка]   (по умолчанию stubs/updates)
 * Слушает localhost на порту из строки pelbevik_update_xml (src/main/res/values/strings.xml).
 * GET /update.xml - список версий, который разбирает CheckUpdater, по файлам .apk папки (по имени);
 * GET /<файл> - байты этого файла; всё остальное - 404.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {
    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : "stubs/updates");
        String strings = new String(Files.readAllBytes(Paths.get("src/main/res/values/strings.xml")), StandardCharsets.UTF_8);
        Matcher setting = Pattern.compile("name=\"pelbevik_update_xml\"[^>]*>([^<]+)<").matcher(strings);
        if (!setting.find()) {
            throw new IllegalStateException("pelbevik_update_xml is missing in strings.xml");
        }
        URI list = URI.create(setting.group(1).trim());

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", list.getPort()), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File file = new File(folder, path.substring(1));
            byte[] body = null;
            if (path.equals(list.getPath())) {
                body = versions(folder, list);
            } else if (path.lastIndexOf('/') == 0 && file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            }
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        System.out.println("Update server: " + list + " (" + folder + ")");
    }

    /** Список версий: для каждого .apk имя версии (часть имени файла после последнего '-'), url, md5 и размер */
    private static byte[] versions(File folder, URI list) throws IOException {
        File[] apks = folder.listFiles((dir, name) -> name.endsWith(".apk"));
        Arrays.sort(apks);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<updates>\n");
        for (File apk : apks) {
            byte[] data = Files.readAllBytes(apk.toPath());
            String name = apk.getName();
            xml.append("  <version><name>").append(name, name.lastIndexOf('-') + 1, name.length() - 4)
                    .append("</name><url>").append(list.resolve("/" + name))
                    .append("</url><md5>").append(md5(data))
                    .append("</md5><size>").append(data.length).append("</size></version>\n");
        }
        return xml.append("</updates>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
