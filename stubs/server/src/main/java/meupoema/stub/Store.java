// Stand-in for the app's backend, for local runs and tests: the in-memory state (users,
// sessions, poems, likes, follows, comments, replies, reports, reset codes, media files) and the
// JSON views the app parses (Poem, ProfileData, SessionUser, Comment, CommentReply, BlueHeartStatus).
// Callers hold the Store's monitor while they read or change it (see Server.handleApi).
package meupoema.stub;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

final class Store {
    static final ZoneId ZONE = ZoneId.of("America/Sao_Paulo");
    static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** Every public media URL starts with this, so AudioPoemChecker finds "app.example/" in it. */
    static final String MEDIA_BASE = "https://app.example/";
    static final String DEFAULT_PROFILE = MEDIA_BASE + "src/img/default_profile_picture.png";
    static final String DEFAULT_COVER = MEDIA_BASE + "src/img/default_cover_picture.jpg";
    static final Duration SESSION_TTL = Duration.ofDays(30);
    static final SecureRandom RANDOM = new SecureRandom();

    static final class User {
        int id, receiveNotifications = 1, deactivated, suspended, banned, canPublish = 1, mediaSeq;
        String name, nickname, email, bio, birthday, salt, passwordHash, notificationToken;
        String profilePicture = DEFAULT_PROFILE, coverPicture = DEFAULT_COVER;
        LocalDateTime cad;
        Blue blue;
    }
    static final class Blue { int id, ownerId, amount, totalAmount; LocalDateTime lastUpdate; }
    static final class Session { String id; int userId; Instant expires; String notificationToken; }
    static final class Poem {
        int id, ownerId;
        String title, text, category, alignment, audioUrl, audioPlayTime;
        LocalDateTime cad;
    }
    static final class Comment { int id, poemId, ownerId; String text; LocalDateTime at; }
    static final class Reply { int id, commentId, ownerId; String text; LocalDateTime at; }
    static final class Report { int id, poemId, reporterId; String motive; LocalDateTime at; }
    static final class ResetCode { String email, code; Instant expires; boolean used; int failures; }
    record Media(byte[] bytes, String type) {}

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<Integer, Poem> poems = new LinkedHashMap<>();
    /** poem id -> (user id -> liked at), in liking order. */
    final Map<Integer, LinkedHashMap<Integer, LocalDateTime>> likes = new HashMap<>();
    /** follower id -> (followed id -> since), and the reverse index. */
    final Map<Integer, LinkedHashMap<Integer, LocalDateTime>> following = new HashMap<>();
    final Map<Integer, LinkedHashMap<Integer, LocalDateTime>> followers = new HashMap<>();
    final Map<Integer, Comment> comments = new LinkedHashMap<>();
    final Map<Integer, Reply> replies = new LinkedHashMap<>();
    final List<Report> reports = new ArrayList<>();
    final Map<String, ResetCode> resetCodes = new HashMap<>();
    /** URL path (e.g. "/users/ana/audios/x.m4a") -> bytes; read by the media handler without the lock. */
    final Map<String, Media> media = new ConcurrentHashMap<>();
    int nextUser = 1, nextPoem = 1, nextComment = 1, nextReply = 1, nextReport = 1, nextBlue = 1;

    static LocalDateTime now() { return LocalDateTime.now(ZONE).withNano(0); }
    static String ts(LocalDateTime t) { return t == null ? null : TS.format(t); }

    // ---------------------------------------------------------------- passwords (PBKDF2)

    static String newSalt() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        return Base64.getEncoder().encodeToString(b);
    }

    static String hash(String password, String salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), Base64.getDecoder().decode(salt), 65536, 256);
            byte[] h = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            return Base64.getEncoder().encodeToString(h);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean checkPassword(User u, String password) {
        return MessageDigest.isEqual(hash(password, u.salt).getBytes(StandardCharsets.US_ASCII),
                u.passwordHash.getBytes(StandardCharsets.US_ASCII));
    }

    // ---------------------------------------------------------------- lookups and derived values

    User userByEmail(String email) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    User userByNickname(String nick) {
        for (User u : users.values()) if (u.nickname.equalsIgnoreCase(nick.trim())) return u;
        return null;
    }

    /** Deactivated and banned accounts, and what they wrote, are hidden from other users. */
    static boolean visible(User u) { return u != null && u.deactivated == 0 && u.banned == 0; }

    boolean poemVisible(Poem p) { return visible(users.get(p.ownerId)); }

    int poemCount(int userId) {
        int n = 0;
        for (Poem p : poems.values()) if (p.ownerId == userId) n++;
        return n;
    }

    Map<Integer, LocalDateTime> likesOf(int poemId) { return likes.getOrDefault(poemId, new LinkedHashMap<>()); }
    Map<Integer, LocalDateTime> followingOf(int userId) { return following.getOrDefault(userId, new LinkedHashMap<>()); }
    Map<Integer, LocalDateTime> followersOf(int userId) { return followers.getOrDefault(userId, new LinkedHashMap<>()); }
    boolean follows(int a, int b) { return followingOf(a).containsKey(b); }

    int visibleCount(Map<Integer, LocalDateTime> ids) {
        int n = 0;
        for (int id : ids.keySet()) if (visible(users.get(id))) n++;
        return n;
    }

    int commentCount(int poemId) {
        int n = 0;
        for (Comment c : comments.values()) if (c.poemId == poemId) n++;
        return n;
    }

    int replyCount(int commentId) {
        int n = 0;
        for (Reply r : replies.values()) if (r.commentId == commentId) n++;
        return n;
    }

    int latestPoemId() {
        int max = 0;
        for (Poem p : poems.values()) if (poemVisible(p)) max = Math.max(max, p.id);
        return max;
    }

    /** Removes a poem and everything hanging from it: likes, comments, replies, reports, audio. */
    void removePoem(Poem p) {
        poems.remove(p.id);
        likes.remove(p.id);
        List<Integer> gone = new ArrayList<>();
        for (Comment c : comments.values()) if (c.poemId == p.id) gone.add(c.id);
        for (int cid : gone) removeComment(cid);
        reports.removeIf(r -> r.poemId == p.id);
        if (p.audioUrl != null) media.remove(mediaPath(p.audioUrl));
    }

    void removeComment(int commentId) {
        comments.remove(commentId);
        replies.values().removeIf(r -> r.commentId == commentId);
    }

    void endSessions(int userId) { sessions.values().removeIf(s -> s.userId == userId); }

    static String mediaPath(String url) {
        return url.startsWith(MEDIA_BASE) ? "/" + url.substring(MEDIA_BASE.length()) : url;
    }

    // ---------------------------------------------------------------- display texts

    /** Portuguese relative time, e.g. "agora", "há 5 minutos", "há 2 horas", "há 3 dias". */
    static String moment(LocalDateTime t) {
        long s = Math.max(0, Duration.between(t, now()).getSeconds());
        if (s < 60) return "agora";
        long m = s / 60;
        if (m < 60) return "há " + m + (m == 1 ? " minuto" : " minutos");
        long h = m / 60;
        if (h < 24) return "há " + h + (h == 1 ? " hora" : " horas");
        long d = h / 24;
        if (d < 30) return "há " + d + (d == 1 ? " dia" : " dias");
        if (d < 365) {
            long mo = Math.min(11, d / 30);
            return "há " + mo + (mo == 1 ? " mês" : " meses");
        }
        long y = d / 365;
        return "há " + y + (y == 1 ? " ano" : " anos");
    }

    static final String[] MESES = {"janeiro", "fevereiro", "março", "abril", "maio", "junho", "julho",
            "agosto", "setembro", "outubro", "novembro", "dezembro"};

    /** Shown by the app as "Participa desde %s", e.g. "março de 2025". */
    static String joinMoment(LocalDateTime t) { return MESES[t.getMonthValue() - 1] + " de " + t.getYear(); }

    static long daysPassed(LocalDateTime t) { return Math.max(0, Duration.between(t, now()).toDays()); }

    // ---------------------------------------------------------------- JSON views

    /** ProfileData as seen by {@code viewer} (email only for the owner, never the session id). */
    Map<String, Object> profile(User u, User viewer) {
        boolean own = viewer != null && viewer.id == u.id;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", u.id);
        m.put("name", u.name);
        m.put("nickname", u.nickname);
        m.put("bio", u.bio);
        m.put("email", own ? u.email : null);
        m.put("userToken", null);
        m.put("cadDate", ts(u.cad));
        m.put("profilePicture", u.profilePicture);
        m.put("coverPicture", u.coverPicture);
        m.put("notificationToken", u.notificationToken);
        m.put("sessionIsOwner", own);
        m.put("sessionIsFollowing", viewer != null && !own && follows(viewer.id, u.id));
        m.put("profileIsFollowingSession", viewer != null && !own && follows(u.id, viewer.id));
        m.put("followersCount", visibleCount(followersOf(u.id)));
        m.put("followingCount", visibleCount(followingOf(u.id)));
        m.put("poemCount", poemCount(u.id));
        m.put("deactivatedAccount", u.deactivated);
        m.put("suspendedAccount", u.suspended);
        m.put("bannedAccount", u.banned);
        m.put("canPublish", u.canPublish);
        m.put("joinDateMoment", joinMoment(u.cad));
        m.put("birtday", u.birthday);
        return m;
    }

    /** SessionUser: the logged-in user, as put (JSON-encoded) in the JWT claim "udata". */
    Map<String, Object> sessionUser(User u, String sessionId) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", u.id);
        m.put("name", u.name);
        m.put("nickname", u.nickname);
        m.put("bio", u.bio);
        m.put("email", u.email);
        m.put("userToken", sessionId);
        m.put("cadDate", ts(u.cad));
        m.put("profilePicture", u.profilePicture);
        m.put("coverPicture", u.coverPicture);
        m.put("notificationToken", u.notificationToken);
        m.put("receiveNotifications", u.receiveNotifications);
        m.put("deactivatedAccount", u.deactivated);
        m.put("suspendedAccount", u.suspended);
        m.put("bannedAccount", u.banned);
        m.put("canPublish", u.canPublish);
        m.put("blueHeartStatus", blue(u));
        m.put("birtday", u.birthday);
        return m;
    }

    Map<String, Object> blue(User u) {
        Blue b = u.blue;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", b.id);
        m.put("ownerId", b.ownerId);
        m.put("amount", b.amount);
        m.put("totalAmount", b.totalAmount);
        m.put("lastUpdate", ts(b.lastUpdate));
        return m;
    }

    Map<String, Object> poem(Poem p, User viewer) {
        Map<String, Object> m = new LinkedHashMap<>();
        Map<Integer, LocalDateTime> l = likesOf(p.id);
        m.put("id", p.id);
        m.put("title", p.title);
        m.put("text", p.text);
        m.put("likeCount", l.size());
        m.put("commentCount", commentCount(p.id));
        m.put("cadDate", ts(p.cad));
        m.put("timeMoment", moment(p.cad));
        m.put("ownerId", p.ownerId);
        m.put("sessionIsLiked", viewer != null && l.containsKey(viewer.id));
        m.put("sessionIsOwner", viewer != null && viewer.id == p.ownerId);
        m.put("categoryLabel", p.category);
        m.put("ownerData", profile(users.get(p.ownerId), viewer));
        m.put("audioUrl", p.audioUrl);
        m.put("audioPlayTime", p.audioPlayTime);
        m.put("poemAlignment", p.alignment);
        return m;
    }

    List<Map<String, Object>> poems(List<Poem> list, User viewer) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Poem p : list) out.add(poem(p, viewer));
        return out;
    }

    List<Map<String, Object>> profiles(List<User> list, User viewer) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (User u : list) out.add(profile(u, viewer));
        return out;
    }

    Map<String, Object> comment(Comment c, User viewer) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", c.id);
        m.put("text", c.text);
        m.put("date", ts(c.at));
        m.put("ownerId", c.ownerId);
        m.put("poemId", c.poemId);
        m.put("daysPassed", daysPassed(c.at));
        m.put("replyCount", replyCount(c.id));
        m.put("isReply", false);
        m.put("sessionIsOwner", viewer != null && viewer.id == c.ownerId);
        m.put("ownerData", profile(users.get(c.ownerId), viewer));
        m.put("timeMoment", moment(c.at));
        return m;
    }

    Map<String, Object> reply(Reply r, User viewer) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", r.id);
        m.put("text", r.text);
        m.put("date", ts(r.at));
        m.put("ownerId", r.ownerId);
        m.put("commentId", r.commentId);
        m.put("daysPassed", daysPassed(r.at));
        m.put("sessionIsOwner", viewer != null && viewer.id == r.ownerId);
        m.put("ownerData", profile(users.get(r.ownerId), viewer));
        m.put("timeMoment", moment(r.at));
        return m;
    }
}
