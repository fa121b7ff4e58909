// Stand-in for the flashcards app's REST API server, which can't be had: a small in-memory
// implementation of the routes the app calls, used by the tests and the start.
package com.obdevan.android.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

public class ApiServer {
    public static final String DEMO_EMAIL = "demo@example.com";
    public static final String DEMO_PASSWORD = "demo-password";

    private static final int DEMO_ID = 1;
    private static final String DEMO_NAME = "Demo User";
    private static final Pattern ID = Pattern.compile("/(\\d{1,9})(?=/|$)");
    private static final List<String> TEXT_KEYS = List.of("question", "answer", "question_layout", "answer_layout");

    private final int port;
    private final int deckLimit;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<Integer, JsonObject> decks = new TreeMap<>();
    private final Map<Integer, Media> media = new HashMap<>();
    private String baseUrl;
    private int nextDeckId = 1;
    private int nextCardId = 1;
    private int nextMediaId = 1;
    private long lastTime;
    private HttpServer server;
    private ExecutorService executor;

    private record Media(int id, String contentType, String type, byte[] bytes) { }

    private record Reply(int status, String contentType, String cacheControl, byte[] body) { }

    /** Ends a request early with {"success":false,"message":...} and the given HTTP status. */
    private static final class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public ApiServer(int port, int deckLimit) {
        this.port = port;
        this.deckLimit = deckLimit;
        this.baseUrl = "http://localhost:" + port;
    }

    public ApiServer start() {
        try {
            server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot bind localhost:" + port, e);
        }
        baseUrl = "http://localhost:" + server.getAddress().getPort();
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdown();
            server = null;
        }
    }

    public synchronized JsonObject getDeck(int id) {
        JsonObject deck = decks.get(id);
        return deck == null ? null : deck.deepCopy();
    }

    public synchronized int deckCount() {
        return decks.size();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            Reply reply;
            try {
                reply = route(exchange, body);
            } catch (Failure f) {
                reply = failure(f.status, f.getMessage());
            } catch (RuntimeException e) {
                reply = failure(500, "Internal error: " + e);
            }
            exchange.getResponseHeaders().set("Content-Type", reply.contentType());
            exchange.getResponseHeaders().set("Cache-Control", reply.cacheControl());
            boolean head = exchange.getRequestMethod().equals("HEAD");
            exchange.sendResponseHeaders(reply.status(), head ? -1 : reply.body().length);
            if (!head) {
                exchange.getResponseBody().write(reply.body());
            }
        }
    }

    private synchronized Reply route(HttpExchange exchange, byte[] body) {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Headers headers = exchange.getRequestHeaders();
        Matcher matcher = ID.matcher(path);
        int id = matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
        return switch (method + " " + matcher.replaceAll("/{id}")) {
            case "POST /api/v1/authentication" -> authenticate(parse(body));
            case "GET /api/v1/profile" -> profile(user(headers));
            case "GET /api/v1/study_aids" -> listDecks(user(headers), query(exchange, "type"));
            case "POST /api/v1/flash_card_decks" -> createDeck(user(headers), parse(body));
            case "GET /api/v1/flash_card_decks/{id}" -> readDeck(user(headers), id);
            case "PUT /api/v1/flash_card_decks/{id}" -> updateCards(user(headers), id, parse(body));
            case "POST /api/v1/flash_card_decks/{id}/images" -> addImage(user(headers), id, parse(body));
            case "POST /api/v1/media" -> addMedia(user(headers), headers.getFirst("Content-Type"), body);
            case "GET /api/v1/media/{id}" -> readMedia(id);
            case "DELETE /api/v1/study_aids/{id}" -> deleteDeck(user(headers), id);
            default -> throw new Failure(404, "No route for " + method + " " + path + ".");
        };
    }

    private Reply authenticate(JsonObject body) {
        boolean valid = DEMO_EMAIL.equals(string(body, "email")) && DEMO_PASSWORD.equals(string(body, "password"));
        require(valid, 401, "Invalid email or password.");
        // A user keeps one token, handed out again at each sign-in.
        String token = tokens.entrySet().stream().filter(entry -> entry.getValue() == DEMO_ID).map(Map.Entry::getKey).findFirst().orElse(null);
        if (token == null) {
            byte[] bytes = new byte[24];
            random.nextBytes(bytes);
            token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
            tokens.put(token, DEMO_ID);
        }
        return success("authentication_token", token, "ttl", 86400, "user_id", DEMO_ID, "name", DEMO_NAME);
    }

    private Reply profile(int user) {
        return success("profile", object("id", user, "name", DEMO_NAME, "email", DEMO_EMAIL));
    }

    private Reply listDecks(int user, String type) {
        JsonArray aids = new JsonArray();
        for (JsonObject deck : decks.values()) {
            String deckType = Objects.requireNonNullElse(string(deck, "study_aid_type"), "FlashCardDeck");
            if (owner(deck) == user && (type == null || type.equals(deckType))) {
                aids.add(object("id", deck.get("id"), "title", deck.get("title"), "type", deckType,
                        "author_id", deck.get("author_id"), "updated_at", deck.get("updated_at")));
            }
        }
        return success("study_aids", aids);
    }

    private Reply createDeck(int user, JsonObject deck) {
        long owned = decks.values().stream().filter(d -> owner(d) == user).count();
        require(owned < deckLimit, 200, "You have reached your limit of " + deckLimit + " flashcard decks.");
        String title = string(deck, "title");
        require(title != null && !title.isBlank(), 200, "A flashcard deck needs a title.");
        JsonArray cards = normalize(deck.get("flash_cards"), Set.of());
        int id = nextDeckId++;
        deck.addProperty("id", id);
        deck.addProperty("author_id", user);
        deck.addProperty("updated_at", now());
        deck.add("flash_cards", cards);
        decks.put(id, deck);
        return success("id", id);
    }

    private Reply readDeck(int user, int id) {
        JsonObject deck = decks.get(id);
        require(deck != null, 404, "There is no flashcard deck with id " + id + ".");
        JsonElement isPrivate = deck.get("is_private");
        boolean hidden = isPrivate != null && isPrivate.isJsonPrimitive() && isPrivate.getAsBoolean();
        require(owner(deck) == user || !hidden, 200, "That flashcard deck is private.");
        return success("flash_card_deck", deck);
    }

    private Reply updateCards(int user, int id, JsonObject body) {
        JsonObject deck = ownDeck(user, id);
        JsonElement update = body.get("flash_card_deck");
        require(update != null && update.isJsonObject(), 400, "The body needs a \"flash_card_deck\" object.");
        JsonArray cards = normalize(update.getAsJsonObject().get("flash_cards"), cardsById(deck).keySet());
        deck.add("flash_cards", cards);
        deck.addProperty("updated_at", now());
        return success("id", id);
    }

    private Reply addImage(int user, int deckId, JsonObject body) {
        JsonObject deck = ownDeck(user, deckId);
        int cardId = number(body, "card_id");
        JsonObject card = cardsById(deck).get(cardId);
        require(card != null, 200, "That flashcard deck has no card with id " + cardId + ".");
        String side = string(body, "side");
        require("question".equals(side) || "answer".equals(side), 200, "The side must be \"question\" or \"answer\".");
        byte[] bytes = decodeBase64(string(body, "image"));
        require(bytes.length > 0, 200, "The image is missing or is not valid base64.");
        Media stored = store(bytes, sniff(bytes), "image_media");
        linkMedia(card, side, stored.id());
        deck.addProperty("updated_at", now());
        return success("media", describe(stored));
    }

    private Reply addMedia(int user, String contentType, byte[] body) {
        require(body.length > 0, 200, "The media upload is empty.");
        String type = contentType == null || contentType.isBlank() ? "application/octet-stream" : contentType.trim();
        boolean pdf = type.toLowerCase(Locale.ROOT).startsWith("application/pdf");
        return success("media", describe(store(body, type, pdf ? "pdf_media" : "image_media")));
    }

    private Reply readMedia(int id) {
        Media stored = media.get(id);
        require(stored != null, 404, "There is no media with id " + id + ".");
        return new Reply(200, stored.contentType(), "public, max-age=31536000", stored.bytes());
    }

    private Reply deleteDeck(int user, int id) {
        ownDeck(user, id);
        decks.remove(id);
        return success();
    }

    private int user(Headers headers) {
        String token = headers.getFirst("authentication-token");
        require(token != null, 401, "Missing authentication token.");
        require(tokens.containsKey(token), 401, "Invalid or unknown authentication token.");
        return tokens.get(token);
    }

    private JsonObject ownDeck(int user, int id) {
        JsonObject deck = decks.get(id);
        require(deck != null, 200, "There is no flashcard deck with id " + id + ".");
        require(owner(deck) == user, 200, "That flashcard deck is not yours.");
        return deck;
    }

    /** Converts incoming cards to the stored format: numeric fields, known card ids kept, media linked, sorted. */
    private JsonArray normalize(JsonElement cards, Set<Integer> currentIds) {
        if (cards == null || cards.isJsonNull()) {
            return new JsonArray();
        }
        require(cards.isJsonArray(), 400, "\"flash_cards\" must be an array.");
        List<JsonObject> result = new ArrayList<>();
        Set<Integer> keptIds = new HashSet<>();
        for (JsonElement element : cards.getAsJsonArray()) {
            require(element.isJsonObject(), 400, "Each flash card must be a JSON object.");
            JsonObject in = element.getAsJsonObject();
            JsonObject card = new JsonObject();
            int id = number(in, "id");
            card.addProperty("id", currentIds.contains(id) && keptIds.add(id) ? id : nextCardId++);
            card.addProperty("position", number(in, "position"));
            for (String key : TEXT_KEYS) {
                if (string(in, key) != null) {
                    card.addProperty(key, string(in, key));
                }
            }
            linkMedia(card, "question", number(in, "question_media_id"));
            linkMedia(card, "answer", number(in, "answer_media_id"));
            result.add(card);
        }
        result.sort(Comparator.comparingInt(card -> card.get("position").getAsInt()));
        JsonArray array = new JsonArray();
        result.forEach(array::add);
        return array;
    }

    private void linkMedia(JsonObject card, String side, int mediaId) {
        Media linked = media.get(mediaId);
        String key = side.equals("question") ? "mediaQuestion" : "mediaAnswer";
        card.addProperty(side + "_media_id", linked == null ? 0 : linked.id());
        card.remove(key);
        if (linked != null) {
            card.add(key, describe(linked));
        }
    }

    private Media store(byte[] bytes, String contentType, String type) {
        Media stored = new Media(nextMediaId++, contentType, type, bytes);
        media.put(stored.id(), stored);
        return stored;
    }

    private JsonObject describe(Media stored) {
        return object("id", stored.id(), "url", baseUrl + "/api/v1/media/" + stored.id(), "type", stored.type());
    }

    private long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    private static int owner(JsonObject deck) {
        return deck.get("author_id").getAsInt();
    }

    private static Map<Integer, JsonObject> cardsById(JsonObject deck) {
        Map<Integer, JsonObject> cards = new HashMap<>();
        for (JsonElement card : deck.getAsJsonArray("flash_cards")) {
            cards.put(card.getAsJsonObject().get("id").getAsInt(), card.getAsJsonObject());
        }
        return cards;
    }

    private static String string(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    /** Reads a whole number given as a JSON number or a numeric string; absent, null or blank is 0. */
    private static int number(JsonObject json, String key) {
        JsonElement value = json.get(key);
        if (value == null || value.isJsonNull() || value.isJsonPrimitive() && value.getAsString().isBlank()) {
            return 0;
        }
        try {
            return new BigDecimal(value.getAsString().trim()).intValueExact();
        } catch (RuntimeException e) {
            throw new Failure(400, "\"" + key + "\" must be a whole number.");
        }
    }

    private static byte[] decodeBase64(String text) {
        try {
            return text == null ? new byte[0] : Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            return new byte[0];
        }
    }

    private static String sniff(byte[] b) {
        boolean png = b.length >= 4 && b[0] == (byte) 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
        boolean jpeg = b.length >= 2 && b[0] == (byte) 0xFF && b[1] == (byte) 0xD8;
        return png ? "image/png" : jpeg ? "image/jpeg" : "application/octet-stream";
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static JsonObject parse(byte[] body) {
        JsonElement json = null;
        try {
            json = JsonParser.parseString(new String(body, UTF_8));
        } catch (JsonParseException e) {
            // refused below, like any other body that is not a JSON object
        }
        require(json != null && json.isJsonObject(), 400, "The request body is not a JSON object.");
        return json.getAsJsonObject();
    }

    private static void require(boolean condition, int status, String message) {
        if (!condition) {
            throw new Failure(status, message);
        }
    }

    /** Builds a JSON object from alternating keys and values (JSON elements, numbers, booleans or strings). */
    private static JsonObject object(Object... pairs) {
        JsonObject json = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            json.add((String) pairs[i], value instanceof JsonElement element ? element
                    : value instanceof Number number ? new JsonPrimitive(number)
                    : value instanceof Boolean bool ? new JsonPrimitive(bool) : new JsonPrimitive(value.toString()));
        }
        return json;
    }

    private static Reply success(Object... pairs) {
        JsonObject json = object("success", true);
        object(pairs).entrySet().forEach(entry -> json.add(entry.getKey(), entry.getValue()));
        return json(200, json);
    }

    private static Reply failure(int status, String message) {
        return json(status, object("success", false, "message", message));
    }

    private static Reply json(int status, JsonObject json) {
        return new Reply(status, "application/json", "no-store", json.toString().getBytes(UTF_8));
    }
}
