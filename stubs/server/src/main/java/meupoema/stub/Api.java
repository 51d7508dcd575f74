// Stand-in for the app's backend, for local runs and tests: the 53 endpoint handlers
// under /api/rest/v1/, written from the contract the Android client implies
// (shared/notes/endpoints.md). Each handler runs under the Store's lock, returns the success
// message and data (validationCode NO_ERROR) or throws Server.Fail for an error code.
package meupoema.stub;

import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.*;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import meupoema.stub.Server.Fail;
import meupoema.stub.Server.Out;
import meupoema.stub.Server.Req;
import meupoema.stub.Server.Route;
import meupoema.stub.Store.*;

final class Api {
    static final Pattern NICK = Pattern.compile("^[A-Za-z][A-Za-z0-9_]*[A-Za-z0-9]$");
    static final int AUDIO_COST = 3, INITIAL_BLUE_HEARTS = 3, MAX_TEXT = 20000;
    static final java.time.Duration RESET_TTL = java.time.Duration.ofMinutes(30);

    final Server srv;
    final Store s;

    Api(Server srv) {
        this.srv = srv;
        this.s = srv.store;
    }

    void register(Map<String, Route> m) {
        BiReg r = (path, auth, h) -> m.put(path, new Route(auth, h));
        // A. account, session, password
        r.add("users/login.php", false, this::login);
        r.add("users/logout.php", false, this::logout); // must answer 200 even for dead tokens
        r.add("users/check-nickname.php", false, this::checkNickname);
        r.add("users/create.php", false, this::createUser);
        r.add("users/deactivate.php", true, this::deactivate);
        r.add("users/update-fcm-token.php", true, this::updateFcmToken);
        r.add("password-actions/save-temp-reset-code.php", false, this::sendResetCode);
        r.add("password-actions/resend-code-to-email.php", false, this::sendResetCode);
        r.add("password-actions/check-code.php", false, this::checkResetCode);
        r.add("password-actions/reset-password.php", false, this::resetPassword);
        // B. profiles, follows, user lists, settings
        r.add("users/read_one.php", true, this::readProfile);
        r.add("users/update-profile.php", true, this::updateProfile);
        r.add("users/update-profile-picture.php", true, q -> uploadPicture(q, true));
        r.add("users/update-profile-cover.php", true, q -> uploadPicture(q, false));
        r.add("users/follow.php", true, this::follow);
        r.add("users/unfollow.php", true, this::unfollow);
        r.add("users/read-followers.php", true, q -> followList(q, true));
        r.add("users/read-following.php", true, q -> followList(q, false));
        r.add("users/read-all-that-liked-a-post.php", true, this::likers);
        r.add("users/read_latest.php", true, this::newestMembers);
        r.add("users/user-annual-retrospective.php", true, this::retrospective);
        r.add("users/user-own-poem-search.php", true, this::ownPoemSearch);
        r.add("notifications/subscribe_followers_notifications.php", true, q -> followerNotifications(q, 1));
        r.add("notifications/unsubscribe_followers_notifications.php", true, q -> followerNotifications(q, 0));
        // C. poems
        r.add("poems/add.php", true, this::addPoem);
        r.add("poems/add_audio.php", true, this::addAudioPoem);
        r.add("poems/update.php", true, this::updatePoem);
        r.add("poems/remove.php", true, this::removePoem);
        r.add("poems/like.php", true, this::like);
        r.add("poems/unlike.php", true, this::unlike);
        r.add("poems/read-one.php", true, this::readOnePoem);
        r.add("poems/read.php", true, this::userPoems);
        r.add("poems/read_liked.php", true, this::likedPoems);
        r.add("poems/read_following.php", true, this::followingFeed);
        r.add("poems/read_latest.php", true, q -> latestFeed(q, false));
        r.add("poems/read_latest_audio.php", true, q -> latestFeed(q, true));
        r.add("poems/read_featured.php", true, this::featured);
        r.add("poems/check-audio-poem-integrity.php", true, this::checkAudio);
        r.add("poems/report.php", true, this::report);
        // D. comments and replies
        r.add("comments/read.php", true, this::readComments);
        r.add("comments/add.php", true, this::addComment);
        r.add("comments/update.php", true, this::updateComment);
        r.add("comments/remove.php", true, this::removeComment);
        r.add("comment-replies/read.php", true, this::readReplies);
        r.add("comment-replies/add.php", true, this::addReply);
        r.add("comment-replies/update.php", true, this::updateReply);
        r.add("comment-replies/remove.php", true, this::removeReply);
        // E. search
        r.add("search/poem.php", true, this::searchPoems);
        r.add("search/category.php", true, this::searchCategory);
        r.add("search/person.php", true, q -> searchPeople(q, 12, false));
        r.add("search/person_mention.php", true, q -> searchPeople(q, 20, true));
        // F. blue hearts
        r.add("user-achievements/read-blue-hearts-status.php", true, q -> new Out("OK", s.blue(q.user)));
        r.add("user-achievements/update-blue-hearts-status.php", true, this::updateBlueHearts);
    }

    interface BiReg { void add(String path, boolean auth, Function<Req, Out> h); }

    // ---------------------------------------------------------------- helpers

    static Fail fail(String code, String message) { return new Fail(code, message, null); }

    static Fail invalid(String message) { return fail("INVALID_PARAMS", message); }

    static String text(Req r, String k, int max) {
        String v = r.req(k).trim();
        if (v.length() > max) throw invalid("Texto longo demais em " + k + " (máximo " + max + ").");
        return v;
    }

    static <T> List<T> page(List<T> all, Req r, int defLimit) {
        int start = Math.max(0, r.intp("start_paging", 0));
        int limit = Math.max(1, Math.min(100, r.intp("limit_paging", defLimit)));
        if (start >= all.size()) return new ArrayList<>();
        return new ArrayList<>(all.subList(start, Math.min(all.size(), start + limit)));
    }

    /** filter: 0 (or absent) = newest first, 1 = oldest first. */
    static boolean oldestFirst(Req r) { return "1".equals(r.opt("filter") == null ? null : r.opt("filter").trim()); }

    List<Poem> poemsWhere(Predicate<Poem> keep, boolean oldestFirst) {
        List<Poem> out = new ArrayList<>();
        for (Poem p : s.poems.values()) if (s.poemVisible(p) && keep.test(p)) out.add(p);
        out.sort(Comparator.comparingInt(p -> p.id)); // ids grow with cadDate
        if (!oldestFirst) Collections.reverse(out);
        return out;
    }

    Out poemPage(List<Poem> list, Req r) { return new Out("OK", s.poems(page(list, r, 12), r.user)); }

    User user(Req r, String key) {
        User u = s.users.get(r.intp(key));
        if (!Store.visible(u) && !(u != null && u == r.user)) throw fail("USER_NOT_FOUND", "Usuário não encontrado.");
        return u;
    }

    Poem poem(Req r) {
        Poem p = s.poems.get(r.intp("poem_id"));
        if (p == null || (!s.poemVisible(p) && p.ownerId != r.user.id))
            throw new Fail("POEM_NOT_FOUND", "Este poema não existe mais.", "poem_dont_exist");
        return p;
    }

    static void requirePublisher(User u) {
        if (u.canPublish != 1 || u.suspended == 1)
            throw fail("CANNOT_PUBLISH", "Sua conta não pode publicar no momento.");
    }

    static String alignment(String a) {
        return a != null && Set.of("AC", "AL", "AR").contains(a.trim().toUpperCase()) ? a.trim().toUpperCase() : "AC";
    }

    static String category(Req r, String k) {
        String c = r.opt(k);
        return c == null || c.isBlank() ? "Sem categoria" : c.trim();
    }

    static String birthday(String v) {
        v = v.trim();
        for (String f : List.of("yyyy-MM-dd", "dd/MM/yyyy")) {
            try {
                LocalDate d = LocalDate.parse(v, DateTimeFormatter.ofPattern(f));
                if (d.isAfter(LocalDate.now(Store.ZONE)) || d.getYear() < 1900) throw invalid("Data de nascimento inválida.");
                return d.toString();
            } catch (DateTimeParseException ignored) {
            }
        }
        throw invalid("Data de nascimento inválida (use aaaa-mm-dd).");
    }

    // ---------------------------------------------------------------- A. account, session, password

    Out login(Req r) {
        String email = r.req("email").trim(), password = r.req("password");
        User u = s.userByEmail(email);
        if (u == null || !Store.checkPassword(u, password))
            throw fail("INVALID_CREDENTIALS", "E-mail ou senha incorretos.");
        if (u.banned == 1) throw fail("ACCOUNT_BANNED", "Esta conta foi banida.");
        if (u.suspended == 1) throw fail("ACCOUNT_SUSPENDED", "Esta conta está suspensa no momento.");
        if (u.deactivated == 1) throw fail("ACCOUNT_DEACTIVATED", "Esta conta foi desativada.");
        String nt = r.opt("notification_token");
        if (nt != null && !nt.isBlank() && !nt.equals("null")) u.notificationToken = nt.trim();
        Session se = new Session();
        se.id = UUID.randomUUID().toString();
        se.userId = u.id;
        se.expires = Instant.now().plus(Store.SESSION_TTL);
        se.notificationToken = u.notificationToken;
        s.sessions.put(se.id, se);
        return new Out("Bem-vindo(a), " + u.name + "!", srv.sign(u, se));
    }

    Out logout(Req r) {
        String sid = srv.sessionIdOf(r.header("Token"));
        Session se = sid == null ? null : s.sessions.remove(sid);
        int uid = se != null ? se.userId : -1;
        String userToken = r.opt("user_token");
        if (userToken != null) {
            Session other = s.sessions.get(userToken.trim());
            if (other != null && (other.userId == uid || String.valueOf(other.userId).equals(r.opt("session_user_id")))) {
                s.sessions.remove(other.id);
                uid = other.userId;
            }
        }
        User u = s.users.get(uid);
        String nt = r.opt("notification_token");
        if (u != null && nt != null && nt.equals(u.notificationToken)) u.notificationToken = null;
        return new Out("Sessão encerrada.", null);
    }

    Out checkNickname(Req r) {
        String nick = r.req("username").trim();
        if (!NICK.matcher(nick).matches()) throw fail("INVALID_NICKNAME", "Nome de usuário inválido.");
        if (s.userByNickname(nick) != null) return new Out("Este nome de usuário já está em uso.", "true");
        return new Out("Nome de usuário disponível.", "false");
    }

    Out createUser(Req r) {
        String nick = r.req("nickname").trim(), name = text(r, "name", 60), email = r.req("email").trim();
        String password = r.req("password"), birthday = birthday(r.req("birtday"));
        if (!NICK.matcher(nick).matches()) throw fail("INVALID_NICKNAME", "Nome de usuário inválido.");
        if (!email.matches("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$") || email.length() > 120) throw invalid("E-mail inválido.");
        if (password.length() < 6) throw invalid("A senha precisa ter pelo menos 6 caracteres.");
        if (s.userByNickname(nick) != null) throw fail("NICKNAME_TAKEN", "Este nome de usuário já está em uso.");
        if (s.userByEmail(email) != null) throw fail("EMAIL_TAKEN", "Já existe uma conta com este e-mail.");
        User u = new User();
        u.id = s.nextUser++;
        u.nickname = nick;
        u.name = name;
        u.email = email;
        u.birthday = birthday;
        u.salt = Store.newSalt();
        u.passwordHash = Store.hash(password, u.salt);
        u.cad = Store.now();
        u.blue = new Blue();
        u.blue.id = s.nextBlue++;
        u.blue.ownerId = u.id;
        u.blue.amount = u.blue.totalAmount = INITIAL_BLUE_HEARTS;
        u.blue.lastUpdate = u.cad;
        s.users.put(u.id, u);
        return new Out("Conta criada com sucesso! Entre com seu e-mail e senha.", String.valueOf(u.id));
    }

    Out deactivate(Req r) {
        String email = r.req("session_user_email").trim();
        if (!email.equalsIgnoreCase(r.user.email))
            throw fail("EMAIL_MISMATCH", "O e-mail informado não é o desta conta.");
        r.user.deactivated = 1;
        s.endSessions(r.user.id);
        return new Out("Conta desativada.", "1");
    }

    Out updateFcmToken(Req r) {
        String token = r.req("fcm_token").trim();
        r.user.notificationToken = token;
        r.session.notificationToken = token;
        return new Out("Token de notificação atualizado.", token);
    }

    Out sendResetCode(Req r) {
        String email = r.req("email").trim();
        User u = s.userByEmail(email);
        if (u == null) throw fail("EMAIL_NOT_FOUND", "Não há conta cadastrada com este e-mail.");
        String key = u.email.toLowerCase(Locale.ROOT);
        ResetCode c = s.resetCodes.get(key);
        if (c == null || c.used || c.expires.isBefore(Instant.now()) || c.failures >= 5) {
            c = new ResetCode();
            c.email = u.email;
            c.code = String.format("%06d", Store.RANDOM.nextInt(1_000_000));
            c.expires = Instant.now().plus(RESET_TTL);
            s.resetCodes.put(key, c);
        }
        // No mail server: the code is "delivered" to the server's own output.
        Server.log("RESET-CODE " + u.email + " " + c.code);
        return new Out("Código de verificação gerado (sem envio de e-mail: veja o log do servidor).", "1");
    }

    ResetCode validCode(Req r, boolean allowUsed) {
        String email = r.req("email").trim(), code = r.req("code").trim();
        ResetCode c = s.resetCodes.get(email.toLowerCase(Locale.ROOT));
        if (c == null || c.expires.isBefore(Instant.now()) || c.failures >= 5 || (c.used && !allowUsed))
            throw fail("INVALID_CODE", "Código inválido ou expirado. Peça um novo código.");
        if (!c.code.equals(code)) {
            c.failures++;
            throw fail("INVALID_CODE", "Código incorreto.");
        }
        return c;
    }

    Out checkResetCode(Req r) {
        validCode(r, false);
        return new Out("Código confirmado.", "1");
    }

    Out resetPassword(Req r) {
        String password = r.req("password");
        if (password.length() < 6) throw invalid("A senha precisa ter pelo menos 6 caracteres.");
        ResetCode c = validCode(r, true);
        User u = s.userByEmail(c.email);
        if (u == null) throw fail("EMAIL_NOT_FOUND", "Não há conta cadastrada com este e-mail.");
        if (c.used) { // a retried request: succeed only if it asks for the password already set
            if (Store.checkPassword(u, password)) return new Out("Senha alterada com sucesso! Entre com a nova senha.", "1");
            throw fail("INVALID_CODE", "Este código já foi usado. Peça um novo código.");
        }
        u.salt = Store.newSalt();
        u.passwordHash = Store.hash(password, u.salt);
        c.used = true;
        s.endSessions(u.id);
        return new Out("Senha alterada com sucesso! Entre com a nova senha.", "1");
    }

    // ---------------------------------------------------------------- B. profiles and follows

    Out readProfile(Req r) { return new Out("OK", s.profile(user(r, "user_id"), r.user)); }

    Out updateProfile(Req r) {
        String name = text(r, "updated_name", 60), bio = r.opt("updated_bio");
        String birthday = birthday(r.req("updated_birthday"));
        bio = bio == null || bio.isBlank() || bio.trim().equals("null") ? null : bio.trim();
        if (bio != null && bio.length() > 500) throw invalid("Bio longa demais (máximo 500 caracteres).");
        r.user.name = name;
        r.user.bio = bio;
        r.user.birthday = birthday;
        return new Out("Perfil atualizado.", Server.GSON.toJson(s.sessionUser(r.user, r.session.id)));
    }

    Out uploadPicture(Req r, boolean profile) {
        String b64 = r.req("image_base_64").trim();
        int comma = b64.indexOf(',');
        if (b64.startsWith("data:") && comma > 0) b64 = b64.substring(comma + 1);
        byte[] img;
        try {
            img = Base64.getMimeDecoder().decode(b64);
        } catch (IllegalArgumentException e) {
            throw fail("INVALID_IMAGE", "Imagem inválida.");
        }
        String ext, type;
        if (img.length > 8 && (img[0] & 0xff) == 0x89 && img[1] == 'P' && img[2] == 'N' && img[3] == 'G') { ext = "png"; type = "image/png"; }
        else if (img.length > 3 && (img[0] & 0xff) == 0xFF && (img[1] & 0xff) == 0xD8) { ext = "jpg"; type = "image/jpeg"; }
        else if (img.length > 12 && new String(img, 8, 4, StandardCharsets.ISO_8859_1).equals("WEBP")) { ext = "webp"; type = "image/webp"; }
        else throw fail("INVALID_IMAGE", "Formato de imagem não suportado (use PNG ou JPEG).");
        User u = r.user;
        String old = profile ? u.profilePicture : u.coverPicture;
        String url = srv.putMedia("users/" + u.nickname + "/" + (profile ? "profilePicture-" : "coverPicture-")
                + (++u.mediaSeq) + "." + ext, img, type);
        if (old != null && old.startsWith(Store.MEDIA_BASE + "users/" + u.nickname + "/")) s.media.remove(Store.mediaPath(old));
        if (profile) u.profilePicture = url;
        else u.coverPicture = url;
        return new Out(profile ? "Foto de perfil atualizada." : "Foto de capa atualizada.", url);
    }

    Out follow(Req r) {
        User target = user(r, "profile_id");
        if (target.id == r.user.id) throw fail("CANNOT_FOLLOW_SELF", "Você não pode seguir a si mesmo.");
        if (s.follows(r.user.id, target.id)) throw fail("ALREADY_FOLLOWING", "Você já segue " + target.name + ".");
        LocalDateTime now = Store.now();
        s.following.computeIfAbsent(r.user.id, k -> new LinkedHashMap<>()).put(target.id, now);
        s.followers.computeIfAbsent(target.id, k -> new LinkedHashMap<>()).put(r.user.id, now);
        return new Out("Agora você segue " + target.name + ".", String.valueOf(s.visibleCount(s.followersOf(target.id))));
    }

    Out unfollow(Req r) {
        User target = user(r, "profile_id");
        if (!s.follows(r.user.id, target.id)) throw fail("NOT_FOLLOWING", "Você não segue " + target.name + ".");
        s.followingOf(r.user.id).remove(target.id);
        s.followersOf(target.id).remove(r.user.id);
        return new Out("Você deixou de seguir " + target.name + ".", String.valueOf(s.visibleCount(s.followersOf(target.id))));
    }

    /** Users in the map's keys, most recent entry first, hidden accounts left out. */
    List<User> usersByRecency(Map<Integer, java.time.LocalDateTime> ids) {
        List<User> out = new ArrayList<>();
        for (int id : ids.keySet()) if (Store.visible(s.users.get(id))) out.add(s.users.get(id));
        Collections.reverse(out);
        return out;
    }

    Out followList(Req r, boolean followers) {
        User u = user(r, "profile_id");
        List<User> list = usersByRecency(followers ? s.followersOf(u.id) : s.followingOf(u.id));
        return new Out("OK", s.profiles(page(list, r, 15), r.user));
    }

    Out likers(Req r) { return new Out("OK", s.profiles(page(usersByRecency(s.likesOf(poem(r).id)), r, 15), r.user)); }

    Out newestMembers(Req r) {
        List<User> list = new ArrayList<>();
        for (User u : s.users.values()) if (Store.visible(u)) list.add(u);
        Collections.reverse(list);
        return new Out("OK", s.profiles(page(list, r, 15), r.user));
    }

    static final String[] MONTHS = {"January", "February", "March", "April", "May", "June", "July", "August",
            "September", "October", "November", "December"};

    Out retrospective(Req r) {
        User u = r.user;
        if (r.intp("profile_id", u.id) != u.id) throw fail("NOT_ALLOWED", "Só é possível ver a própria retrospectiva.");
        LocalDateTime now = Store.now();
        int year = now.getYear();
        int sentPoems = 0, liked = 0, sentComments = 0;
        Map<String, Integer> likesByLabel = new HashMap<>(), poemsByLabel = new HashMap<>();
        for (Poem p : s.poems.values()) {
            LocalDateTime likedAt = s.likesOf(p.id).get(u.id);
            if (likedAt != null && likedAt.getYear() == year) liked++;
            if (p.ownerId != u.id || p.cad.getYear() != year) continue;
            sentPoems++;
            poemsByLabel.merge(p.category, 1, Integer::sum);
            likesByLabel.merge(p.category, s.likesOf(p.id).size(), Integer::sum);
        }
        for (Comment c : s.comments.values()) if (c.ownerId == u.id && c.at.getYear() == year) sentComments++;
        for (Reply c : s.replies.values()) if (c.ownerId == u.id && c.at.getYear() == year) sentComments++;
        likesByLabel.values().removeIf(n -> n == 0);
        Map<String, Integer> rank = likesByLabel.isEmpty() ? poemsByLabel : likesByLabel;
        List<String> labels = new ArrayList<>(rank.keySet());
        labels.sort(Comparator.comparing((String l) -> -rank.get(l)).thenComparing(l -> l));
        Map<String, Object> date = new LinkedHashMap<>();
        date.put("mday", now.getDayOfMonth());
        date.put("mon", now.getMonthValue());
        date.put("month", MONTHS[now.getMonthValue() - 1]);
        date.put("year", year);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("serverDate", date);
        m.put("totalSentPoems", sentPoems);
        m.put("totalLikedPoems", liked);
        m.put("totalSentComments", sentComments);
        m.put("allTimeFollowers", s.visibleCount(s.followersOf(u.id)));
        m.put("mostLikedLabels", labels.subList(0, Math.min(3, labels.size())));
        return new Out("OK", m);
    }

    Out ownPoemSearch(Req r) {
        User owner = user(r, "profile_id");
        String q = Optional.ofNullable(r.opt("search_string")).orElse("").trim().toLowerCase(Locale.ROOT);
        LocalDate from = date(r.opt("start_date")), to = date(r.opt("end_date"));
        return poemPage(poemsWhere(p -> p.ownerId == owner.id
                && (q.isEmpty() || (p.title + "\n" + p.text).toLowerCase(Locale.ROOT).contains(q))
                && (from == null || !p.cad.toLocalDate().isBefore(from))
                && (to == null || !p.cad.toLocalDate().isAfter(to)), false), r);
    }

    static LocalDate date(String v) {
        if (v == null || v.isBlank() || v.trim().equals("null")) return null;
        try {
            return LocalDate.parse(v.trim());
        } catch (DateTimeParseException e) {
            throw invalid("Data inválida: " + v);
        }
    }

    Out followerNotifications(Req r, int on) {
        r.user.receiveNotifications = on;
        return new Out(on == 1 ? "Notificações de seguidores ativadas." : "Notificações de seguidores desativadas.", String.valueOf(on));
    }

    // ---------------------------------------------------------------- C. poems

    Poem newPoem(User owner, String title, String text, String category) {
        Poem p = new Poem();
        p.id = s.nextPoem++;
        p.ownerId = owner.id;
        p.title = title;
        p.text = text;
        p.category = category;
        p.cad = Store.now();
        s.poems.put(p.id, p);
        return p;
    }

    Out addPoem(Req r) {
        requirePublisher(r.user);
        Poem p = newPoem(r.user, text(r, "poem_title", 200), text(r, "poem_text", MAX_TEXT), category(r, "poem_category"));
        p.alignment = alignment(r.opt("poem_alignment"));
        return new Out("Poema publicado!", String.valueOf(p.id));
    }

    Out addAudioPoem(Req r) {
        requirePublisher(r.user);
        Server.Part audio = r.files.get("audio_file");
        if (audio == null || audio.bytes().length == 0) throw invalid("Arquivo de áudio ausente.");
        String title = text(r, "poem_title", 200);
        Blue b = r.user.blue;
        if (b.amount < AUDIO_COST)
            throw fail("INSUFFICIENT_BLUE_HEARTS", "Você precisa de " + AUDIO_COST + " corações azuis para publicar um poema em áudio (você tem " + b.amount + ").");
        Poem p = newPoem(r.user, title, "", category(r, "poem_category"));
        p.alignment = "AC";
        p.audioUrl = srv.putMedia("users/" + r.user.nickname + "/audios/" + UUID.randomUUID() + ".m4a", audio.bytes(), "audio/mp4");
        p.audioPlayTime = playTime(audio.bytes());
        b.amount -= AUDIO_COST;
        b.lastUpdate = Store.now();
        return new Out("Poema em áudio publicado!", String.valueOf(p.id));
    }

    /** "mm:ss" from the MP4 movie header (moov/mvhd timescale and duration); "00:00" if not found. */
    static String playTime(byte[] mp4) {
        try {
            ByteBuffer bb = ByteBuffer.wrap(mp4);
            int pos = 0, end = mp4.length;
            while (pos + 8 <= end) {
                long size = bb.getInt(pos) & 0xffffffffL;
                String type = new String(mp4, pos + 4, 4, StandardCharsets.ISO_8859_1);
                int header = 8;
                if (size == 1) { size = bb.getLong(pos + 8); header = 16; }
                else if (size == 0) size = end - pos;
                if (size < header || pos + size > end) break;
                if (type.equals("moov")) { end = (int) (pos + size); pos += header; continue; }
                if (type.equals("mvhd")) {
                    int v = mp4[pos + header] & 0xff, at = pos + header + 4 + (v == 1 ? 16 : 8);
                    long scale = bb.getInt(at) & 0xffffffffL;
                    long dur = v == 1 ? bb.getLong(at + 4) : bb.getInt(at + 4) & 0xffffffffL;
                    long secs = scale == 0 ? 0 : Math.round((double) dur / scale);
                    return String.format("%02d:%02d", secs / 60, secs % 60);
                }
                pos += (int) size;
            }
        } catch (RuntimeException ignored) {
        }
        return "00:00";
    }

    Poem ownPoem(Req r) {
        Poem p = poem(r);
        if (p.ownerId != r.user.id) throw fail("NOT_OWNER", "Apenas o autor pode alterar este poema.");
        return p;
    }

    Out updatePoem(Req r) {
        Poem p = ownPoem(r);
        String title = text(r, "updated_title", 200);
        String text = p.audioUrl != null ? Optional.ofNullable(r.opt("updated_text")).orElse("").trim()
                : text(r, "updated_text", MAX_TEXT);
        p.title = title;
        p.text = text;
        p.category = r.opt("updated_category") == null ? p.category : category(r, "updated_category");
        if (r.opt("updated_poem_alignment") != null) p.alignment = alignment(r.opt("updated_poem_alignment"));
        return new Out("Poema atualizado!", String.valueOf(p.id));
    }

    Out removePoem(Req r) {
        Poem p = ownPoem(r);
        s.removePoem(p);
        return new Out("Poema removido.", String.valueOf(p.id));
    }

    /** PoemResponse reads data as a Poem, so a missing poem answers without the sentinel string. */
    Out readOnePoem(Req r) {
        try {
            return new Out("OK", s.poem(poem(r), r.user));
        } catch (Fail f) {
            throw new Fail(f.code, f.getMessage(), null);
        }
    }

    Out like(Req r) {
        Poem p = poem(r);
        LinkedHashMap<Integer, LocalDateTime> l = s.likes.computeIfAbsent(p.id, k -> new LinkedHashMap<>());
        if (l.containsKey(r.user.id)) throw new Fail("POEM_ALREADY_LIKED", "Você já curtiu este poema.", "poem_already_liked");
        l.put(r.user.id, Store.now());
        return new Out("Poema curtido.", String.valueOf(l.size()));
    }

    Out unlike(Req r) {
        Poem p = poem(r);
        Map<Integer, LocalDateTime> l = s.likesOf(p.id);
        l.remove(r.user.id); // idempotent: no like is fine too
        return new Out("Curtida removida.", String.valueOf(l.size()));
    }

    Out userPoems(Req r) {
        User owner = user(r, "profile_id");
        return poemPage(poemsWhere(p -> p.ownerId == owner.id, false), r);
    }

    /** One order whatever the filter (page 1 is asked without one): most recently liked first. */
    Out likedPoems(Req r) {
        List<Poem> list = new ArrayList<>();
        for (Poem p : s.poems.values()) if (s.poemVisible(p) && s.likesOf(p.id).containsKey(r.user.id)) list.add(p);
        list.sort(Comparator.comparing((Poem p) -> s.likesOf(p.id).get(r.user.id)).thenComparingInt(p -> p.id).reversed());
        return poemPage(list, r);
    }

    /** MixedFeed: always all four keys, arrays never null. */
    Map<String, Object> mixedFeed(List<Poem> poems, Req r, List<Map<String, Object>> suggestions) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("poems", s.poems(page(poems, r, 12), r.user));
        m.put("latest_poem_id", s.latestPoemId());
        List<Map<String, Object>> ads = new ArrayList<>(srv.ads);
        if (!ads.isEmpty()) Collections.rotate(ads, -(r.intp("start_paging", 0) / 12) % ads.size());
        m.put("ads_list", ads);
        m.put("user_suggestions", suggestions);
        return m;
    }

    Out followingFeed(Req r) {
        Map<Integer, LocalDateTime> followed = s.followingOf(r.user.id);
        List<User> candidates = new ArrayList<>();
        for (User u : s.users.values())
            if (Store.visible(u) && u.id != r.user.id && !followed.containsKey(u.id)) candidates.add(u);
        candidates.sort(Comparator.comparingInt((User u) -> -s.visibleCount(s.followersOf(u.id)))
                .thenComparingInt(u -> -s.poemCount(u.id)).thenComparingInt(u -> -u.id));
        List<Map<String, Object>> suggestions = s.profiles(candidates.subList(0, Math.min(10, candidates.size())), r.user);
        return new Out("OK", mixedFeed(poemsWhere(p -> followed.containsKey(p.ownerId), false), r, suggestions));
    }

    Out latestFeed(Req r, boolean audio) {
        return new Out("OK", mixedFeed(poemsWhere(p -> (p.audioUrl != null) == audio, false), r, new ArrayList<>()));
    }

    /** "Top semanal": poems of the last 7 days, most liked first (ties: newest first). */
    Out featured(Req r) {
        LocalDateTime since = Store.now().minusDays(7);
        List<Poem> list = poemsWhere(p -> p.cad.isAfter(since), false);
        list.sort(Comparator.comparingInt((Poem p) -> -s.likesOf(p.id).size()).thenComparingInt(p -> -p.id));
        return new Out("OK", s.poems(page(list, r, 15), r.user));
    }

    Out checkAudio(Req r) {
        String id = r.req("audio_url_id").trim();
        String url = Store.MEDIA_BASE + id;
        boolean ok = s.media.containsKey("/" + id);
        boolean owned = false;
        for (Poem p : s.poems.values()) if (url.equals(p.audioUrl) && s.poemVisible(p)) owned = true;
        return new Out(ok && owned ? "Áudio disponível." : "Este poema em áudio não existe mais.", String.valueOf(ok && owned));
    }

    Out report(Req r) {
        Poem p = poem(r);
        Report rep = new Report();
        rep.id = s.nextReport++;
        rep.poemId = p.id;
        rep.reporterId = r.user.id;
        rep.motive = text(r, "motive", 2000);
        rep.at = Store.now();
        s.reports.add(rep);
        Server.log("REPORT poem=" + p.id + " by=" + r.user.id + " motive=" + rep.motive.replaceAll("\\s+", " "));
        return new Out("Denúncia enviada. Obrigado por ajudar a manter a comunidade segura.", String.valueOf(rep.id));
    }

    // ---------------------------------------------------------------- D. comments and replies

    Comment comment(Req r) {
        Comment c = s.comments.get(r.intp("comment_id"));
        if (c == null || !s.poems.containsKey(c.poemId))
            throw new Fail("COMMENT_NOT_FOUND", "Este comentário não existe mais.", "comment_dont_exist");
        return c;
    }

    Out readComments(Req r) {
        Poem p = poem(r);
        List<Map<String, Object>> out = new ArrayList<>();
        List<Comment> list = new ArrayList<>();
        for (Comment c : s.comments.values()) if (c.poemId == p.id && Store.visible(s.users.get(c.ownerId))) list.add(c);
        for (Comment c : page(list, r, 12)) out.add(s.comment(c, r.user));
        return new Out("OK", out);
    }

    Out addComment(Req r) {
        Poem p = poem(r);
        Comment c = new Comment();
        c.text = text(r, "text", 2000);
        c.id = s.nextComment++;
        c.poemId = p.id;
        c.ownerId = r.user.id;
        c.at = Store.now();
        s.comments.put(c.id, c);
        return new Out("Comentário enviado.", Server.GSON.toJson(s.comment(c, r.user)));
    }

    Out updateComment(Req r) {
        Comment c = comment(r);
        if (r.opt("poem_id") != null && r.intp("poem_id") != c.poemId) throw invalid("O comentário não pertence a este poema.");
        if (c.ownerId != r.user.id) throw fail("NOT_OWNER", "Apenas o autor pode editar este comentário.");
        c.text = text(r, "updated_comment", 2000);
        return new Out("Comentário atualizado.", String.valueOf(c.id));
    }

    Out removeComment(Req r) {
        Comment c = comment(r);
        Poem p = s.poems.get(c.poemId);
        if (c.ownerId != r.user.id && p.ownerId != r.user.id)
            throw fail("NOT_OWNER", "Apenas o autor do comentário ou do poema pode removê-lo.");
        s.removeComment(c.id);
        return new Out("Comentário removido.", String.valueOf(c.id));
    }

    Reply reply(Req r, Comment c) {
        Reply rep = s.replies.get(r.intp(r.opt("reply_id") != null ? "reply_id" : "comment_reply_id"));
        if (rep == null || rep.commentId != c.id)
            throw new Fail("REPLY_NOT_FOUND", "Esta resposta não existe mais.", "reply_dont_exist");
        return rep;
    }

    Out readReplies(Req r) {
        Comment c = comment(r);
        List<Reply> list = new ArrayList<>();
        for (Reply rep : s.replies.values()) if (rep.commentId == c.id && Store.visible(s.users.get(rep.ownerId))) list.add(rep);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Reply rep : page(list, r, 12)) out.add(s.reply(rep, r.user));
        return new Out("OK", out);
    }

    Out addReply(Req r) {
        Comment c = comment(r);
        Reply rep = new Reply();
        rep.text = text(r, "text", 2000);
        rep.id = s.nextReply++;
        rep.commentId = c.id;
        rep.ownerId = r.user.id;
        rep.at = Store.now();
        s.replies.put(rep.id, rep);
        return new Out("Resposta enviada.", Server.GSON.toJson(s.reply(rep, r.user)));
    }

    Out updateReply(Req r) {
        Reply rep = reply(r, comment(r));
        if (rep.ownerId != r.user.id) throw fail("NOT_OWNER", "Apenas o autor pode editar esta resposta.");
        rep.text = text(r, "updated_reply_comment", 2000);
        return new Out("Resposta atualizada.", String.valueOf(rep.id));
    }

    Out removeReply(Req r) {
        Comment c;
        try {
            c = comment(r);
        } catch (Fail f) { // the whole comment is gone, so is the reply
            throw new Fail("REPLY_NOT_FOUND", "Esta resposta não existe mais.", "reply_dont_exist");
        }
        Reply rep = reply(r, c);
        if (rep.ownerId != r.user.id && c.ownerId != r.user.id)
            throw fail("NOT_OWNER", "Apenas o autor da resposta ou do comentário pode removê-la.");
        s.replies.remove(rep.id);
        return new Out("Resposta removida.", String.valueOf(rep.id));
    }

    // ---------------------------------------------------------------- E. search

    /** Plain text matches title or text; "#tag" (sent percent-encoded twice) matches the hashtag. */
    Out searchPoems(Req r) {
        String q = r.req("search_string").trim();
        if (q.startsWith("#")) {
            try {
                q = URLDecoder.decode(q.replace("+", "%2B"), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException ignored) {
            }
            String tag = q.substring(1).trim();
            if (tag.isEmpty()) throw invalid("Hashtag vazia.");
            Pattern hashtag = Pattern.compile("(?iu)(?<![\\p{L}\\p{N}_])#" + Pattern.quote(tag) + "(?![\\p{L}\\p{N}_])");
            return poemPage(poemsWhere(p -> hashtag.matcher(p.title + "\n" + p.text).find(), oldestFirst(r)), r);
        }
        String needle = q.toLowerCase(Locale.ROOT);
        return poemPage(poemsWhere(p -> (p.title + "\n" + p.text).toLowerCase(Locale.ROOT).contains(needle), oldestFirst(r)), r);
    }

    /** Exact category (case-insensitive) when one exists, otherwise categories containing the text. */
    Out searchCategory(Req r) {
        String q = r.req("search_string").trim();
        boolean exact = false;
        for (Poem p : s.poems.values()) if (s.poemVisible(p) && p.category.equalsIgnoreCase(q)) exact = true;
        String needle = q.toLowerCase(Locale.ROOT);
        boolean ex = exact;
        return poemPage(poemsWhere(p -> ex ? p.category.equalsIgnoreCase(q)
                : p.category.toLowerCase(Locale.ROOT).contains(needle), oldestFirst(r)), r);
    }

    Out searchPeople(Req r, int defLimit, boolean mention) {
        String needle = r.req("search_string").trim().replaceFirst("^@", "").toLowerCase(Locale.ROOT);
        List<User> list = new ArrayList<>();
        for (User u : s.users.values())
            if (Store.visible(u) && !(mention && u.id == r.user.id)
                    && (u.name.toLowerCase(Locale.ROOT).contains(needle) || u.nickname.toLowerCase(Locale.ROOT).contains(needle)))
                list.add(u);
        if (!oldestFirst(r)) Collections.reverse(list);
        return new Out("OK", s.profiles(page(list, r, defLimit), r.user));
    }

    // ---------------------------------------------------------------- F. blue hearts

    /** Sets amount = new_amount (the client overwrites); totalAmount grows by any increase. */
    Out updateBlueHearts(Req r) {
        Blue b = r.user.blue;
        if (r.intp("blue_heart_status_id") != b.id) throw fail("NOT_OWNER", "Este saldo de corações azuis não é seu.");
        int amount = r.intp("new_amount");
        if (amount < 0 || amount > 1000) throw invalid("Quantidade inválida de corações azuis.");
        if (amount > b.amount) b.totalAmount += amount - b.amount;
        b.amount = amount;
        b.lastUpdate = Store.now();
        return new Out("Corações azuis atualizados.", s.blue(r.user));
    }
}
