// Stand-in for the publisher's backend ("DMZ"), which is not reachable here: a small HTTP server on
// this machine serving the catalogue in stubs/backend/catalogue.xml the way the app reads it.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Serves, from the catalogue: the home XML (/home/&lt;pub&gt;.xml), the help strings
 * (/help/&lt;pub&gt;.xml), each paper's XML (/paper/&lt;id&gt;.xml), its preview zips and files
 * (one-colour JPEGs, Range requests honoured), the catalogue's web pages, and the /ipaper-ws/
 * calls: paper checks (v3, voucher, in-app purchase receipt), which always answer unpaid, and a
 * plain sign-in (login and logout pages, access-token refresh, authenticate). A test that needs a
 * paid answer puts its own handler on a path of {@link #httpServer()}.
 */
public final class BackendStandIn {

    public static final int DEFAULT_PORT = 18089;
    public static final String DEFAULT_CATALOGUE = "stubs/backend/catalogue.xml";

    private static final String WS = "/ipaper-ws/ws/";
    private static final String BUY = "/ipaper-ws/buy/";
    private static final String SSO_SCHEME = "net.pellatix.ipaper://";
    private static final String XML = "text/xml; charset=UTF-8";
    private static final String HTML = "text/html; charset=UTF-8";

    private static final int PREVIEW_SCALE = 4;
    private static final int PHOTO_WIDTH = 800, PHOTO_HEIGHT = 600;
    private static final int SPLASH_WIDTH = 480, SPLASH_HEIGHT = 800;
    private static final int MATERIAL_WIDTH = 768, MATERIAL_HEIGHT = 1024;

    private final HttpServer server;
    private final ExecutorService executor;
    private final List<String> requests = new ArrayList<>();
    /** Access tokens handed out by the sign-in calls. */
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    private volatile Catalogue catalogue;
    private volatile Map<String, Supplier<byte[]>> files;
    private volatile Map<String, byte[]> made;

    public BackendStandIn(int port, String catalogueFile) throws Exception {
        load(catalogueFile);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "backend-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /**
     * Starts on the port of system property backend.port (default 18089) with the catalogue file of
     * system property backend.catalogue (default stubs/backend/catalogue.xml).
     */
    public static void main(String[] args) throws Exception {
        BackendStandIn backend = new BackendStandIn(Integer.getInteger("backend.port", DEFAULT_PORT),
                System.getProperty("backend.catalogue", DEFAULT_CATALOGUE));
        backend.start();
        System.out.println("Backend stand-in at " + backend.baseUrl());
    }

    /** Serves another catalogue file from now on (a file path relative to the working directory). */
    public void load(String catalogueFile) throws Exception {
        Catalogue loaded = Catalogue.load(catalogueFile);
        files = files(loaded);
        made = new ConcurrentHashMap<>();
        catalogue = loaded;
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** http://localhost:&lt;port&gt;, the start of every URL it serves. */
    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** The server itself, for a test to put its own handler on a path. */
    public HttpServer httpServer() {
        return server;
    }

    /**
     * The requests received so far, as "METHOD path", followed by " Range: ..." when one was sent;
     * requests taken by a test's own handler are not among them.
     */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        synchronized (requests) {
            requests.add(exchange.getRequestMethod() + " " + path + (range == null ? "" : " Range: " + range));
        }
        try {
            if (path.startsWith(WS) || path.startsWith(BUY)) {
                call(exchange, catalogue, path);
            } else {
                byte[] file = file(path);
                if (file == null) {
                    send(exchange, 404, null, new byte[0]);
                } else {
                    sendFile(exchange, file, range, type(path));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, null, new byte[0]);
        }
    }

    // ---- Files ----

    private byte[] file(String path) {
        Map<String, byte[]> cache = made;
        Supplier<byte[]> maker = files.get(path);
        if (maker == null) {
            return null;
        }
        byte[] bytes = cache.get(path);
        if (bytes == null) {
            bytes = maker.get();
            cache.put(path, bytes);
        }
        return bytes;
    }

    /** Every path served outside /ipaper-ws/, with how to make its content. */
    private Map<String, Supplier<byte[]>> files(Catalogue c) {
        Map<String, Supplier<byte[]>> files = new HashMap<>();
        files.put("/home/" + c.publication + ".xml", () -> utf8(homeXml(c)));
        files.put("/help/" + c.publication + ".xml", () -> utf8(helpXml(c)));
        c.webPages.forEach((path, page) -> files.put(path, () -> utf8(html(page[0], "<p>" + esc(page[1]) + "</p>"))));
        files.put("/ads/splash.jpg", () -> jpeg(1, SPLASH_WIDTH, SPLASH_HEIGHT));
        files.put("/ads/postsplash_portrait.jpg", () -> jpeg(2, SPLASH_WIDTH, SPLASH_HEIGHT));
        files.put("/ads/postsplash_landscape.jpg", () -> jpeg(2, SPLASH_HEIGHT, SPLASH_WIDTH));
        for (Catalogue.Paper paper : c.papers) {
            String folder = "/paper/" + paper.id;
            files.put(folder + ".xml", () -> utf8(paperXml(c, paper)));
            files.put(folder + "/pagePreviews.zip", () -> pagePreviewsZip(c, paper));
            files.put(folder + "/assetPreviews.zip", () -> assetPreviewsZip(paper));
            for (Catalogue.Book book : paper.books) {
                long colour = book.firstPage.id;
                files.put(kioskPath(paper, book, "thumb"), () -> jpeg(colour, c.pageWidth / 10, c.pageHeight / 10));
                files.put(kioskPath(paper, book, "preview"), () -> jpeg(colour, c.pageWidth / 2, c.pageHeight / 2));
            }
            for (Catalogue.Page page : paper.pages) {
                files.put(highresPath(paper, page), () -> jpeg(page.id, c.pageWidth, c.pageHeight));
                for (Catalogue.Article article : page.articles) {
                    for (Catalogue.Photo photo : article.photos) {
                        files.put(photoPath(paper, photo), () -> jpeg(photo.id, PHOTO_WIDTH, PHOTO_HEIGHT));
                    }
                    for (int n = 0; n < article.ads.size(); n++) {
                        int[] size = article.ads.get(n);
                        files.put(adPath(paper, article, n), () -> jpeg(article.id, size[0], size[1]));
                    }
                }
            }
            for (Catalogue.Interstitial interstitial : paper.interstitials) {
                files.put(materialPath(paper, interstitial, "PORTRAIT"), () -> jpeg(interstitial.id, MATERIAL_WIDTH, MATERIAL_HEIGHT));
                files.put(materialPath(paper, interstitial, "LANDSCAPE"), () -> jpeg(interstitial.id, MATERIAL_HEIGHT, MATERIAL_WIDTH));
            }
        }
        return files;
    }

    private static String kioskPath(Catalogue.Paper paper, Catalogue.Book book, String kind) {
        return "/kiosk/" + paper.id + "/" + book.sortNr + "_" + kind + ".jpg";
    }

    private static String highresPath(Catalogue.Paper paper, Catalogue.Page page) {
        return "/paper/" + paper.id + "/pages/" + page.id + "_highres.jpg";
    }

    private static String photoPath(Catalogue.Paper paper, Catalogue.Photo photo) {
        return "/paper/" + paper.id + "/assets/" + photo.id + ".jpg";
    }

    private static String adPath(Catalogue.Paper paper, Catalogue.Article article, int n) {
        return "/paper/" + paper.id + "/ads/" + article.id + "_" + n + ".jpg";
    }

    private static String materialPath(Catalogue.Paper paper, Catalogue.Interstitial interstitial, String orientation) {
        return "/paper/" + paper.id + "/interstitials/" + interstitial.id + "_" + orientation.toLowerCase(Locale.ROOT) + ".jpg";
    }

    private static String type(String path) {
        if (path.endsWith(".jpg")) return "image/jpeg";
        if (path.endsWith(".zip")) return "application/zip";
        if (path.endsWith(".xml")) return XML;
        return HTML;
    }

    /** A plain JPEG of one colour, the same colour for the same seed. */
    private static byte[] jpeg(long seed, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((float) (seed * 0.6180339887 % 1), 0.4f, 0.9f);
        Arrays.fill(((DataBufferInt) image.getRaster().getDataBuffer()).getData(), rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static byte[] pagePreviewsZip(Catalogue c, Catalogue.Paper paper) {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        for (Catalogue.Page page : paper.pages) {
            entries.put(page.id + "_preview.jpg", jpeg(page.id, c.pageWidth / PREVIEW_SCALE, c.pageHeight / PREVIEW_SCALE));
        }
        return zip(entries);
    }

    private static byte[] assetPreviewsZip(Catalogue.Paper paper) {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        for (Catalogue.Page page : paper.pages) {
            for (Catalogue.Article article : page.articles) {
                for (Catalogue.Photo photo : article.photos) {
                    entries.put(photo.id + "_preview.jpg", jpeg(photo.id, PHOTO_WIDTH / PREVIEW_SCALE, PHOTO_HEIGHT / PREVIEW_SCALE));
                }
            }
        }
        return zip(entries);
    }

    /** A zip of flat entries (no folders), as the app unzips them in place. */
    private static byte[] zip(Map<String, byte[]> entries) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ---- XML ----

    private String homeXml(Catalogue c) {
        String base = baseUrl();
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        x.append("<home version=\"").append(esc(c.version)).append("\" minVersion=\"").append(esc(c.minVersion)).append("\">\n");
        if (c.helpVersion != null) {
            x.append("  <help version=\"").append(esc(c.helpVersion)).append("\" url=\"").append(base).append("/help/").append(esc(c.publication)).append(".xml\"/>\n");
        }
        x.append("  <ads>\n");
        if (c.splashTime != null) {
            x.append("    <splashes><splash time=\"").append(c.splashTime).append("\"><url>").append(base).append("/ads/splash.jpg</url></splash></splashes>\n");
        }
        if (c.postSplashTime != null) {
            x.append("    <postsplashes><postsplash time=\"").append(c.postSplashTime).append("\"><portraitUrl>").append(base)
                    .append("/ads/postsplash_portrait.jpg</portraitUrl><landscapeUrl>").append(base)
                    .append("/ads/postsplash_landscape.jpg</landscapeUrl></postsplash></postsplashes>\n");
        }
        x.append("  </ads>\n  <papers>\n");
        for (Catalogue.Paper paper : c.papers) {
            x.append("    <paper id=\"").append(paper.id).append('"');
            if (paper.updateType != null) {
                x.append(" updateType=\"").append(esc(paper.updateType)).append('"');
            }
            x.append(">\n      <price>").append(esc(paper.price)).append("</price><pubName>").append(esc(c.pubName))
                    .append("</pubName><pubDate>").append(paper.date.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))).append("</pubDate>\n");
            if (paper.updateTitle != null) {
                x.append("      <updateTitle>").append(esc(paper.updateTitle)).append("</updateTitle>\n");
            }
            if (paper.updateText != null) {
                x.append("      <updateText>").append(esc(paper.updateText)).append("</updateText>\n");
            }
            x.append("      <books>\n");
            for (Catalogue.Book book : paper.books) {
                x.append("        <book pageId=\"").append(book.firstPage.id).append("\" sortNr=\"").append(book.sortNr)
                        .append("\" product=\"").append(esc(book.product)).append("\"><thumbUrl>").append(base).append(kioskPath(paper, book, "thumb"))
                        .append("</thumbUrl><previewUrl>").append(base).append(kioskPath(paper, book, "preview")).append("</previewUrl></book>\n");
            }
            x.append("      </books>\n      <regions>\n");
            c.editions.forEach((code, name) -> x.append("        <edition code=\"").append(esc(code)).append("\" name=\"").append(esc(name)).append("\"/>\n"));
            x.append("      </regions>\n    </paper>\n");
        }
        return x.append("  </papers>\n</home>\n").toString();
    }

    private static String helpXml(Catalogue c) {
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<resources>\n");
        c.helpStrings.forEach((name, text) -> x.append("  <string name=\"").append(esc(name)).append("\">").append(esc(text)).append("</string>\n"));
        return x.append("</resources>\n").toString();
    }

    private String paperXml(Catalogue c, Catalogue.Paper paper) {
        String base = baseUrl();
        String folder = base + "/paper/" + paper.id;
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<paper>\n");
        x.append("  <id>").append(paper.id).append("</id><pubName>").append(esc(c.pubName)).append("</pubName><pubDate>")
                .append(paper.date).append("</pubDate>\n");
        x.append("  <conversionZips>\n");
        x.append("    <zip type=\"page_preview\" value=\"").append(folder).append("/pagePreviews.zip\" size=\"")
                .append(file("/paper/" + paper.id + "/pagePreviews.zip").length).append("\"/>\n");
        x.append("    <zip type=\"asset_preview\" value=\"").append(folder).append("/assetPreviews.zip\" size=\"")
                .append(file("/paper/" + paper.id + "/assetPreviews.zip").length).append("\"/>\n");
        // The app fetches the high-res pages one by one and only counts this size for progress.
        long highresSize = 0;
        for (Catalogue.Page page : paper.pages) {
            highresSize += file(highresPath(paper, page)).length;
        }
        x.append("    <zip type=\"page_highres\" value=\"").append(folder).append("/pages/\" size=\"").append(highresSize).append("\"/>\n");
        x.append("  </conversionZips>\n  <ads>\n    <interstitials>\n");
        for (Catalogue.Interstitial interstitial : paper.interstitials) {
            if (interstitial.page != null) {
                x.append("      <interstitial id=\"").append(interstitial.id).append("\"><page>").append(interstitial.page.id)
                        .append("</page><place>").append(esc(interstitial.place)).append("</place>");
                materials(x, base, paper, interstitial);
                x.append("</interstitial>\n");
            }
        }
        x.append("    </interstitials>\n    <swipeInterstitials>\n");
        for (Catalogue.Interstitial interstitial : paper.interstitials) {
            if (interstitial.page == null) {
                x.append("      <swipeInterstitial id=\"").append(interstitial.id).append("\" afterSwipe=\"").append(interstitial.afterSwipe).append("\">");
                materials(x, base, paper, interstitial);
                x.append("</swipeInterstitial>\n");
            }
        }
        x.append("    </swipeInterstitials>\n  </ads>\n  <pages>\n");
        for (Catalogue.Page page : paper.pages) {
            x.append("    <page id=\"").append(page.id).append("\" nr=\"").append(page.nr).append("\" width=\"").append(c.pageWidth)
                    .append("\" height=\"").append(c.pageHeight).append("\" section=\"").append(esc(page.section)).append("\">\n");
            x.append("      <fullHighresUrl>").append(base).append(highresPath(paper, page)).append("</fullHighresUrl>\n      <articles>\n");
            for (Catalogue.Article article : page.articles) {
                article(x, base, c, paper, article);
            }
            x.append("      </articles>\n    </page>\n");
        }
        return x.append("  </pages>\n</paper>\n").toString();
    }

    private static void materials(StringBuilder x, String base, Catalogue.Paper paper, Catalogue.Interstitial interstitial) {
        String link = interstitial.link.isEmpty() ? "" : url(base, interstitial.link);
        x.append("<materials>");
        x.append("<material orientation=\"PORTRAIT\" width=\"").append(MATERIAL_WIDTH).append("\" height=\"").append(MATERIAL_HEIGHT)
                .append("\" url=\"").append(base).append(materialPath(paper, interstitial, "PORTRAIT")).append("\" link=\"").append(esc(link)).append("\"/>");
        x.append("<material orientation=\"LANDSCAPE\" width=\"").append(MATERIAL_HEIGHT).append("\" height=\"").append(MATERIAL_WIDTH)
                .append("\" url=\"").append(base).append(materialPath(paper, interstitial, "LANDSCAPE")).append("\" link=\"").append(esc(link)).append("\"/>");
        x.append("</materials>");
    }

    private static void article(StringBuilder x, String base, Catalogue c, Catalogue.Paper paper, Catalogue.Article article) {
        double boxArea = 0;
        for (int[] box : article.boxes) {
            boxArea += (double) box[2] * box[3];
        }
        x.append("        <article id=\"").append(article.id).append("\" surface=\"")
                .append(String.format(Locale.ROOT, "%.3f", boxArea / c.pageWidth / c.pageHeight)).append("\">\n          ");
        article.fields.forEach((field, value) -> {
            String text = field.equals("url") ? url(base, value) : value;
            x.append('<').append(field).append('>').append(esc(text)).append("</").append(field).append('>');
        });
        x.append("\n          <assets>");
        for (Catalogue.Photo photo : article.photos) {
            x.append("<asset id=\"").append(photo.id).append("\" type=\"IMAGE\"><credit>").append(esc(photo.credit)).append("</credit><caption>")
                    .append(esc(photo.caption)).append("</caption><highresUrl>").append(base).append(photoPath(paper, photo)).append("</highresUrl></asset>");
        }
        x.append("</assets>\n          <body>");
        for (String[] element : article.body) {
            x.append("<element type=\"").append(element[0]).append("\"><text>").append(esc(element[1])).append("</text></element>");
        }
        x.append("</body>\n          <boxes>");
        for (int[] box : article.boxes) {
            x.append("<box x=\"").append(box[0]).append("\" y=\"").append(box[1]).append("\" width=\"").append(box[2]).append("\" height=\"").append(box[3]).append("\"/>");
        }
        x.append("</boxes>\n          <ads>");
        for (int n = 0; n < article.ads.size(); n++) {
            int[] size = article.ads.get(n);
            x.append("<articleAd width=\"").append(size[0]).append("\" height=\"").append(size[1]).append("\"><previewUrl>").append(base)
                    .append(adPath(paper, article, n)).append("</previewUrl></articleAd>");
        }
        x.append("</ads>\n        </article>\n");
    }

    /** A catalogue link: a path on this server, or a full URL as given. */
    private static String url(String base, String link) {
        return link.startsWith("/") ? base + link : link;
    }

    // ---- /ipaper-ws/ calls ----

    private void call(HttpExchange exchange, Catalogue c, String path) throws Exception {
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        boolean post = exchange.getRequestMethod().equals("POST");
        // "", "ipaper-ws", "ws" or "buy", then the call and its arguments
        String[] parts = path.split("/");
        String call = parts.length > 3 ? parts[2] + "/" + parts[3] : "";
        if (post && call.equals("ws/v3") && parts.length == 8) {
            // /ipaper-ws/ws/v3/<pub>/paper/<dmzPaperId>/<zone>
            String refusal = unknown(c, parts[4], parts[6], parts[7]);
            if (refusal != null) {
                sendError(exchange, 400, refusal, "Onbekende publicatie, krant of editie.");
            } else if (accessTokens.contains(bearer(exchange))) {
                sendError(exchange, 401, "PAY005", "Uw abonnement geeft geen toegang tot deze krant.");
            } else {
                sendError(exchange, 401, "PAY004", "Deze krant is niet betaald.");
            }
        } else if (post && call.equals("buy/voucher") && parts.length == 7) {
            // /ipaper-ws/buy/voucher/<pub>/<dmzPaperId>/<zone>, form field voucherCode
            String refusal = unknown(c, parts[4], parts[5], parts[6]);
            String code = form(body(exchange)).getOrDefault("voucherCode", "");
            String email = query.getOrDefault("email", "");
            if (refusal != null) {
                sendError(exchange, 400, refusal, "Onbekende publicatie, krant of editie.");
            } else if (!c.vouchers.containsKey(code)) {
                sendError(exchange, 400, "VS-INVALID_CODE", "Deze vouchercode is ongeldig.");
            } else if (c.vouchers.get(code) && email.isEmpty()) {
                sendError(exchange, 400, "VS-EMAIL_REQUIRED", "Voor deze vouchercode is uw e-mailadres nodig.");
            } else if (c.vouchers.get(code) && !email.contains("@")) {
                sendError(exchange, 400, "VS-INVALID_EMAIL", "Dit e-mailadres is ongeldig.");
            } else {
                sendError(exchange, 400, "VS-USED", "Deze vouchercode werd al gebruikt.");
            }
        } else if (post && call.equals("buy/iap") && parts.length == 7) {
            // /ipaper-ws/buy/iap/<pub>/<dmzPaperId>/<zone>, form fields signedData and signature
            sendError(exchange, 404, "IR", "Deze aankoop is niet gekend.");
        } else if (call.equals("ws/account") && parts.length == 5) {
            account(exchange, c, parts[4], query, post);
        } else {
            send(exchange, 404, null, new byte[0]);
        }
    }

    /** The error code for an unknown publication, paper or edition, or null when all are known. */
    private static String unknown(Catalogue c, String publication, String dmzPaperId, String zone) {
        if (!publication.equals(c.publication)) return "UP";
        if (!dmzPaperId.matches("\\d{1,18}") || c.paper(Long.parseLong(dmzPaperId)) == null) return "IP";
        if (!c.editions.containsKey(zone)) return "IE";
        return null;
    }

    private static String bearer(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
    }

    private void account(HttpExchange exchange, Catalogue c, String action, Map<String, String> query, boolean post) throws Exception {
        switch (action) {
            case "login" -> {
                Map<String, String> form = post ? form(body(exchange)) : Map.of();
                if (post && !form.getOrDefault("email", "").isEmpty() && !form.getOrDefault("password", "").isEmpty()) {
                    setTokenCookies(exchange);
                    exchange.getResponseHeaders().set("Location", SSO_SCHEME + "login");
                    send(exchange, 302, null, new byte[0]);
                } else {
                    String email = form.getOrDefault("email", query.getOrDefault("email", ""));
                    send(exchange, 200, HTML, utf8(html("Aanmelden", (post ? "<p>Vul uw e-mailadres en wachtwoord in.</p>" : "")
                            + "<form method=\"post\" action=\"" + esc(exchange.getRequestURI().toString()) + "\">"
                            + "<p><input name=\"email\" type=\"email\" value=\"" + esc(email) + "\"></p>"
                            + "<p><input name=\"password\" type=\"password\"></p>"
                            + "<p><button type=\"submit\">Aanmelden</button></p></form>"
                            + "<p><a href=\"" + SSO_SCHEME + "close?logout=true\">Sluiten</a></p>")));
                }
            }
            case "logout" -> send(exchange, 200, HTML, utf8(html("Afgemeld",
                    "<p>U bent afgemeld.</p><p><a href=\"" + SSO_SCHEME + "close?logout=true\">Sluiten</a></p>")));
            case "accesstoken" -> {
                if (!query.getOrDefault("refresh-token", "").isEmpty() && c.publication.equals(query.get("publication-id"))) {
                    exchange.getResponseHeaders().add("Set-Cookie", "access-token=" + newAccessToken());
                    send(exchange, 200, null, new byte[0]);
                } else {
                    sendError(exchange, 401, "invalid-token", "Ongeldige refresh-token.");
                }
            }
            case "authenticate" -> {
                if (!post) {
                    send(exchange, 404, null, new byte[0]);
                    return;
                }
                // <authentication><email/><password/><publicationId/></authentication>
                Element authentication = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(body(exchange).getBytes(StandardCharsets.UTF_8))).getDocumentElement();
                if (!text(authentication, "email").isEmpty() && !text(authentication, "password").isEmpty()
                        && c.publication.equals(text(authentication, "publicationId"))) {
                    setTokenCookies(exchange);
                    send(exchange, 201, null, new byte[0]);
                } else {
                    sendError(exchange, 401, "invalid-credentials", "Onbekende gebruiker.");
                }
            }
            default -> send(exchange, 404, null, new byte[0]);
        }
    }

    private static String text(Element parent, String name) {
        return parent.getElementsByTagName(name).getLength() == 0 ? "" : parent.getElementsByTagName(name).item(0).getTextContent().trim();
    }

    /** Access and refresh token as cookies without attributes (no Domain, so any client keeps them for this host). */
    private void setTokenCookies(HttpExchange exchange) {
        exchange.getResponseHeaders().add("Set-Cookie", "access-token=" + newAccessToken());
        exchange.getResponseHeaders().add("Set-Cookie", "refresh-token=" + UUID.randomUUID());
    }

    private String newAccessToken() {
        String token = UUID.randomUUID().toString();
        accessTokens.add(token);
        return token;
    }

    // ---- HTTP ----

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Form or query fields; a null text gives none. */
    private static Map<String, String> form(String text) {
        Map<String, String> fields = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String field : text.split("&")) {
                int equals = field.indexOf('=');
                if (equals > 0) {
                    fields.put(URLDecoder.decode(field.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(field.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return fields;
    }

    /** The whole file, or for "Range: bytes=N-" the rest from N (206), or nothing when N is at or past the end (416). */
    private static void sendFile(HttpExchange exchange, byte[] file, String range, String type) throws IOException {
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range != null && range.matches("bytes=\\d+-")) {
            long from = Long.parseLong(range.substring("bytes=".length(), range.length() - 1));
            if (from >= file.length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + file.length);
                send(exchange, 416, null, new byte[0]);
            } else {
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (file.length - 1) + "/" + file.length);
                send(exchange, 206, type, Arrays.copyOfRange(file, (int) from, file.length));
            }
        } else {
            send(exchange, 200, type, file);
        }
    }

    /** The error body the app reads: &lt;exception&gt;&lt;errorCode/&gt;&lt;description/&gt;&lt;/exception&gt;. */
    private static void sendError(HttpExchange exchange, int status, String code, String description) throws IOException {
        send(exchange, status, XML, utf8("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<exception><errorCode>" + esc(code)
                + "</errorCode><description>" + esc(description) + "</description></exception>\n"));
    }

    /** Sends with Content-Length (0 for an empty body). */
    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head>\n<body><h1>"
                + esc(title) + "</h1>\n" + body + "\n</body></html>\n";
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static String esc(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
