// Part of the stand-in for the publisher's backend (see BackendStandIn): the catalogue it serves,
// read from an XML data file such as stubs/backend/catalogue.xml (the format is described there).
package backend;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The publication, its editions and papers (books, pages, articles, interstitials), web pages and
 * vouchers. Dmz ids are numbered from the paper id: pages id*1000+nr, articles id*1000+100+n,
 * photos id*1000+200+n, interstitials id*1000+300+n (so paper ids of 100 and up give page ids of
 * 100000 and up).
 */
final class Catalogue {

    final String publication;
    final String pubName;
    final String price;
    final String version;
    final String minVersion;
    final int pageWidth;
    final int pageHeight;
    final String helpVersion;
    final Map<String, String> helpStrings = new LinkedHashMap<>();
    final Integer splashTime;
    final Integer postSplashTime;
    /** Code to name, in the order the home XML lists them. */
    final Map<String, String> editions = new LinkedHashMap<>();
    /** Path to {title, text}. */
    final Map<String, String[]> webPages = new LinkedHashMap<>();
    /** Voucher code to whether it needs an e-mail address. */
    final Map<String, Boolean> vouchers = new LinkedHashMap<>();
    /** Newest first. */
    final List<Paper> papers = new ArrayList<>();

    static final class Paper {
        long id;
        LocalDate date;
        String price;
        String updateType;
        String updateTitle;
        String updateText;
        final List<Book> books = new ArrayList<>();
        final List<Page> pages = new ArrayList<>();
        final List<Interstitial> interstitials = new ArrayList<>();
    }

    static final class Book {
        int sortNr;
        String product;
        Page firstPage;
    }

    static final class Page {
        long id;
        int nr;
        String section;
        final List<Article> articles = new ArrayList<>();
    }

    static final class Article {
        long id;
        /** title, topTitle, location, author, intro, url as given. */
        final Map<String, String> fields = new LinkedHashMap<>();
        /** {type, text} with type SUBTITLE or PARAGRAPH. */
        final List<String[]> body = new ArrayList<>();
        final List<Photo> photos = new ArrayList<>();
        /** {width, height}. */
        final List<int[]> ads = new ArrayList<>();
        /** {x, y, width, height} in page units. */
        final List<int[]> boxes = new ArrayList<>();
    }

    static final class Photo {
        long id;
        String caption;
        String credit;
    }

    static final class Interstitial {
        long id;
        /** The page it stands BEFORE or AFTER; null for a swipe interstitial. */
        Page page;
        String place;
        int afterSwipe;
        String link;
    }

    Paper paper(long id) {
        for (Paper paper : papers) {
            if (paper.id == id) {
                return paper;
            }
        }
        return null;
    }

    /**
     * Reads a catalogue file. A file whose root has a base attribute is a variant of that (base)
     * file: its root attributes win, each paper of it replaces or amends the base's paper of the
     * same daysAgo (attributes win, children replace when it has any), and any other element kind
     * it holds (edition, help, webpage, ...) replaces all of the base's elements of that kind.
     */
    static Catalogue load(String file) throws Exception {
        return new Catalogue(read(file));
    }

    private static Element read(String file) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file));
        Element root = doc.getDocumentElement();
        if (!root.hasAttribute("base")) {
            return root;
        }
        Element base = read(root.getAttribute("base"));
        Document baseDoc = base.getOwnerDocument();
        for (int i = 0; i < root.getAttributes().getLength(); i++) {
            Node attribute = root.getAttributes().item(i);
            base.setAttribute(attribute.getNodeName(), attribute.getNodeValue());
        }
        List<String> replacedKinds = new ArrayList<>();
        for (Element element : children(root, null)) {
            String kind = element.getTagName();
            Element basePaper = "paper".equals(kind) ? paperOfDay(base, element.getAttribute("daysAgo")) : null;
            if (basePaper != null) {
                for (int i = 0; i < element.getAttributes().getLength(); i++) {
                    Node attribute = element.getAttributes().item(i);
                    basePaper.setAttribute(attribute.getNodeName(), attribute.getNodeValue());
                }
                if (!children(element, null).isEmpty()) {
                    children(basePaper, null).forEach(basePaper::removeChild);
                    children(element, null).forEach(child -> basePaper.appendChild(baseDoc.importNode(child, true)));
                }
                continue;
            }
            if (!"paper".equals(kind) && !replacedKinds.contains(kind)) {
                replacedKinds.add(kind);
                children(base, kind).forEach(base::removeChild);
            }
            base.appendChild(baseDoc.importNode(element, true));
        }
        return base;
    }

    private static Element paperOfDay(Element root, String daysAgo) {
        for (Element paper : children(root, "paper")) {
            if (paper.getAttribute("daysAgo").equals(daysAgo)) {
                return paper;
            }
        }
        return null;
    }

    private Catalogue(Element root) {
        publication = root.getAttribute("publication");
        pubName = root.getAttribute("pubName");
        price = root.getAttribute("price");
        version = root.getAttribute("version");
        minVersion = root.getAttribute("minVersion");
        pageWidth = Integer.parseInt(root.getAttribute("pageWidth"));
        pageHeight = Integer.parseInt(root.getAttribute("pageHeight"));

        Element help = first(root, "help");
        helpVersion = help == null ? null : help.getAttribute("version");
        if (help != null) {
            for (Element string : children(help, "string")) {
                helpStrings.put(string.getAttribute("name"), text(string));
            }
        }
        splashTime = time(first(root, "splash"));
        postSplashTime = time(first(root, "postsplash"));
        for (Element edition : children(root, "edition")) {
            editions.put(edition.getAttribute("code"), edition.getAttribute("name"));
        }
        for (Element page : children(root, "webpage")) {
            webPages.put(page.getAttribute("path"), new String[] { page.getAttribute("title"), text(page) });
        }
        for (Element voucher : children(root, "voucher")) {
            vouchers.put(voucher.getAttribute("code"), "true".equals(voucher.getAttribute("emailRequired")));
        }
        for (Element paper : children(root, "paper")) {
            papers.add(paper(paper));
        }
        papers.sort(Comparator.comparing((Paper paper) -> paper.date).reversed());
    }

    private Paper paper(Element element) {
        Paper paper = new Paper();
        paper.id = Long.parseLong(element.getAttribute("id"));
        paper.date = LocalDate.now().minusDays(Integer.parseInt(element.getAttribute("daysAgo")));
        paper.price = element.hasAttribute("price") ? element.getAttribute("price") : price;
        paper.updateType = optional(element, "updateType");
        paper.updateTitle = optional(element, "updateTitle");
        paper.updateText = optional(element, "updateText");

        int articleNr = 0;
        int photoNr = 0;
        for (Element bookElement : children(element, "book")) {
            Book book = new Book();
            book.sortNr = paper.books.size();
            book.product = bookElement.getAttribute("product");
            for (Element pageElement : children(bookElement, "page")) {
                Page page = new Page();
                page.nr = paper.pages.size() + 1;
                page.id = paper.id * 1000 + page.nr;
                page.section = pageElement.hasAttribute("section") ? pageElement.getAttribute("section") : bookElement.getAttribute("section");
                for (Element articleElement : children(pageElement, "article")) {
                    Article article = new Article();
                    article.id = paper.id * 1000 + 100 + ++articleNr;
                    for (String field : new String[] { "topTitle", "title", "location", "author", "intro", "url" }) {
                        if (articleElement.hasAttribute(field)) {
                            article.fields.put(field, articleElement.getAttribute(field));
                        }
                    }
                    for (Element child : children(articleElement, null)) {
                        switch (child.getTagName()) {
                            case "subtitle" -> article.body.add(new String[] { "SUBTITLE", text(child) });
                            case "paragraph" -> article.body.add(new String[] { "PARAGRAPH", text(child) });
                            case "photo" -> {
                                Photo photo = new Photo();
                                photo.id = paper.id * 1000 + 200 + ++photoNr;
                                photo.caption = child.getAttribute("caption");
                                photo.credit = child.getAttribute("credit");
                                article.photos.add(photo);
                            }
                            case "ad" -> article.ads.add(new int[] { number(child, "width"), number(child, "height") });
                            case "box" -> article.boxes.add(new int[] { number(child, "x"), number(child, "y"), number(child, "width"), number(child, "height") });
                            default -> throw new IllegalArgumentException("Unknown article element " + child.getTagName());
                        }
                    }
                    page.articles.add(article);
                }
                paper.pages.add(page);
                if (book.firstPage == null) {
                    book.firstPage = page;
                }
            }
            paper.books.add(book);
        }
        for (Element child : children(element, null)) {
            if (child.getTagName().equals("interstitial") || child.getTagName().equals("swipeInterstitial")) {
                Interstitial interstitial = new Interstitial();
                interstitial.id = paper.id * 1000 + 300 + paper.interstitials.size() + 1;
                if (child.getTagName().equals("interstitial")) {
                    interstitial.page = paper.pages.get(number(child, "page") - 1);
                    interstitial.place = child.getAttribute("place");
                } else {
                    interstitial.afterSwipe = number(child, "afterSwipe");
                }
                interstitial.link = child.getAttribute("link");
                paper.interstitials.add(interstitial);
            } else if (!child.getTagName().equals("book")) {
                throw new IllegalArgumentException("Unknown paper element " + child.getTagName());
            }
        }
        return paper;
    }

    private static Integer time(Element element) {
        return element == null || !element.hasAttribute("time") ? null : number(element, "time");
    }

    private static int number(Element element, String attribute) {
        return Integer.parseInt(element.getAttribute(attribute));
    }

    private static String optional(Element element, String attribute) {
        return element.hasAttribute(attribute) ? element.getAttribute(attribute) : null;
    }

    /** The element's text with its line breaks and indentation folded into single spaces. */
    private static String text(Element element) {
        return element.getTextContent().trim().replaceAll("\\s+", " ");
    }

    private static Element first(Element parent, String name) {
        List<Element> elements = children(parent, name);
        return elements.isEmpty() ? null : elements.get(0);
    }

    /** Child elements with the given tag name, or all child elements for null. */
    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element element && (name == null || name.equals(element.getTagName()))) {
                result.add(element);
            }
        }
        return result;
    }
}
