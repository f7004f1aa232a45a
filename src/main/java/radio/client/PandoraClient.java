/*
 * Talks to a JSON radio API over HTTP POST and keeps the session in its fields. login picks a
 * partner config, then partnerLogin posts plain JSON and stores the partner token, partner id and
 * a decrypted server time, and userLogin posts an encrypted body and stores the user token and id.
 * Later calls such as getStations, getPlaylist, rateSong and createStation go through callMethod,
 * which adds the user token and current sync time, Blowfish-encrypts the body and posts it.
 * callMethod returns null until userLogin has set a token, and sync-time math needs both login
 * times set first.
 */
package radio.client;

import app.core.AppHelper;
import app.device.Charsets;
import app.logging.LogHandler;

import com.jalraren.mobile.JalrarenHelper;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PandoraClient {
    /**
     * Supplies keys, base URLs and partner credentials; login replaces it, so encrypt and decrypt
     * use the keys of the config chosen there.
     */
    public PartnerConfig config = PartnerConfig.STANDARD;
    /**
     * Seconds since the epoch when login began; currentSyncTime pairs it with serverSyncTime to
     * advance the server clock.
     */
    public Long localSyncTime;
    public Long serverSyncTime;
    public Integer partnerId;
    public String partnerAuthToken;
    /**
     * Replaced by a new list on every getStations call, and that same list object is returned to
     * the caller.
     */
    public ArrayList stations;
    public String userAuthToken;
    public Long userId;
    /**
     * Kept from login so getPlaylist can log in again when the server reports an expired session.
     */
    public String username;
    public String password;

    /**
     * Any IOException, a malformed URL included, is printed and turned into null, so callers see
     * null for both network and parse failures.
     */
    public static JSONObject post(String url, String data) {
        try {
            return PandoraClient.postWithRetry(new URL(url), data, 0);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static JSONObject postWithRetry(URL url, String data, int retryCount) {
        HttpURLConnection connection;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(true);
            connection.setAllowUserInteraction(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("User-Agent", "Orbis-2.0");
            connection.setRequestProperty("Content-Type", "text/plain");
            connection.setUseCaches(false);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        try {
            connection.connect();
            try (DataOutputStream stream = new DataOutputStream(connection.getOutputStream())) {
                // writeBytes sends only the low eight bits of each char, one byte per character,
                // which is enough for hex bodies and ASCII JSON.
                stream.writeBytes(data);
                stream.flush();
            }

            StringBuilder responseBuilder = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), Charsets.DEFAULT_CHARSET))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    responseBuilder.append(line);
                }
            }

            try {
                return new JSONObject(responseBuilder.toString());
            } catch (JSONException e) {
                return null;
            }

        } catch (EOFException e) {
            // An EOFException opens a fresh connection with the count raised by one; counts 0
            // through 5 still retry, so at most seven attempts are made before null. The finally
            // block also disconnects this connection after the nested call returns.
            if (retryCount > 5) return null;
            connection.disconnect();
            return PandoraClient.postWithRetry(url, data, retryCount + 1);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Returns false for null and, after logging the message, for any stat other than "ok"; a
     * response without a stat field makes getString throw, which is caught, so it counts as
     * success.
     */
    public final boolean checkStatus(JSONObject obj, String message) {
        if (obj == null) {
            return false;
        }
        try {
            if (!"ok".equals(obj.getString("stat"))) {
                LogHandler.logWarning("PandoraRadio", message);
                return false;
            }
        } catch (JSONException e) {
        }
        return true;
    }

    public final void login(String username, String password, boolean enterprise) {
        this.config = enterprise ? PartnerConfig.ENTERPRISE : PartnerConfig.STANDARD;
        // Recording local time before the partner call lets currentSyncTime add the seconds
        // elapsed since then to the server time.
        this.localSyncTime = System.currentTimeMillis() / 1000L;
        if (partnerLogin()) {
            userLogin(username, password);
            // Credentials are stored whenever partner login succeeds, even if userLogin got no
            // token.
            this.username = username;
            this.password = password;
        }
    }

    /**
     * Sends the track token and music type through callMethod; a failed status is only logged.
     */
    public final void createStation(String trackToken, String musicType) {
        try {
            JSONObject params = new JSONObject();
            params.accumulate("trackToken", trackToken);
            params.accumulate("musicType", musicType);

            JSONObject result = this.callMethod("station.createStation", params, false);
            this.checkStatus(result, "failed to create station");
        } catch (JSONException ignored) {
        }
    }

    public final String decrypt(String input) {
        byte[] decrypted;
        try {
            Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
            SecretKeySpec key = new SecretKeySpec(this.config.decryptKey.getBytes(), "Blowfish");
            cipher.init(Cipher.DECRYPT_MODE, key);
            // The input is hex text, turned into bytes before decryption, matching encrypt's
            // output format; any cipher or hex error becomes a RuntimeException.
            decrypted = cipher.doFinal(AppHelper.hexToBytes(input));
        } catch (Exception e) {
            throw new RuntimeException("Failed to properly decrypt data", e);
        }

        // the first four decrypted bytes are not part of the value
        byte[] result = new byte[decrypted.length - 4];
        System.arraycopy(decrypted, 4, result, 0, result.length);
        return new String(result);
    }

    /**
     * Chooses the plain or secure base URL by the flag, then formats method, URL-encoded user
     * token, partner id and user id into the query.
     */
    public final JSONObject callMethod(String method, JSONObject params, boolean secure) {
        String baseUrl = new StringBuilder().append(secure ? this.config.secureBaseUrl : this.config.baseUrl)
                .append("method=%s&auth_token=%s&partner_id=%d&user_id=%s").toString();
        String token = this.userAuthToken;
        // No user token means userLogin has not succeeded, so null is returned without any
        // request.
        if (token == null) return null;

        String encodedToken;
        try {
            encodedToken = URLEncoder.encode(token, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("ISO-8859-1", e);
        }

        // With method user.getStationList, partner id 42 and user id 7 the query reads
        // method=user.getStationList&auth_token=(encoded token)&partner_id=42&user_id=7.
        String url = String.format(baseUrl, method, encodedToken, this.partnerId, this.userId);

        try {
            // accumulate adds keys to the caller's object, and a repeated key becomes an array, so
            // each request needs a fresh params object; the token goes raw in the encrypted body
            // and encoded in the URL.
            params.accumulate("userAuthToken", this.userAuthToken);
            params.accumulate("syncTime", this.currentSyncTime());
            String encryptedParams = this.encrypt(params.toString());
            return post(url, encryptedParams);
        } catch (JSONException e) {
            return null;
        }
    }

    public final String encrypt(String input) {
        try {
            Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(this.config.encryptKey.getBytes(), "Blowfish"));
            byte[] encrypted = cipher.doFinal(input.getBytes());
            String hex = "";
            for (byte b : encrypted) {
                // Each byte becomes two lowercase hex digits, negative bytes included, so 0x0a
                // gives "0a" and -1 gives "ff"; with PKCS5 padding a 13-byte input becomes 16
                // bytes and 32 hex characters.
                hex = hex + String.format("%02x", b);
            }
            return hex;
        } catch (Exception e) {
            throw new RuntimeException("Failed to properly encrypt data", e);
        }
    }

    /**
     * Requests a station's playlist over the secure URL and turns each non-ad track into a Song;
     * null means no token, a failed call or a required JSON field that could not be read.
     */
    public final List<Song> getPlaylist(Station station) {
        try {
            JSONObject params = new JSONObject();
            params.accumulate("stationToken", station.stationToken);
            params.accumulate("additionalAudioUrl", "HTTP_192_MP3,HTTP_128_MP3");
            params.accumulate("includeTrackLength", Boolean.TRUE);

            JSONObject response = this.callMethod("station.getPlaylist", params, true);
            if (response == null) return null;

            if (!this.checkStatus(response, "Failed to get playlist from station")) {
                String errorCode = response.getString("code");
                // Code 1001 resets local time, logs in again with the stored credentials and
                // repeats the request recursively.
                if ("1001".equals(errorCode)) {
                    this.localSyncTime = System.currentTimeMillis() / 1000L;
                    if (this.partnerLogin()) {
                        this.userLogin(this.username, this.password);
                    }
                    System.err.println("auth expired.  Relogin..");
                    return this.getPlaylist(station);
                }
                // Code 1003 and every other failing code end in null; a response without a code
                // field ends there too, through the JSON catch.
                if ("1003".equals(errorCode)) {
                    System.err.println("not authorised");
                    JalrarenHelper.sendMessage(3, "Account not authorised");
                }
                return null;
            }

            JSONObject result = response.getJSONObject("result");
            // Tracks come from result.items when present, otherwise from result.tracks.
            JSONArray items = result.optJSONArray("items");
            if (items == null) {
                items = result.getJSONArray("tracks");
            }

            ArrayList<Song> songs = new ArrayList<>();
            for (int i = 0, count = items.length(); i < count; ++i) {
                JSONObject track = items.optJSONObject(i);
                Object adToken = track.opt("adToken");
                // Entries carrying an adToken are skipped, so the list can be shorter than the
                // array.
                if (adToken != null) continue;

                String album = track.getString("albumName");
                String artist = track.getString("artistName");
                String audioUrl = null;
                String additionalUrl = null;
                String fallbackUrl = null;
                String format = "audio/mpeg";

                Object extraUrls = track.opt("additionalAudioUrl");
                // An array supplies the preferred audioUrl from its first element; a plain string
                // is kept as a second choice.
                if (extraUrls instanceof JSONArray) {
                    audioUrl = ((JSONArray) extraUrls).getString(0);
                    additionalUrl = null;
                } else if (extraUrls != null) {
                    additionalUrl = (String) extraUrls;
                }

                JSONObject audioMap = track.optJSONObject("audioUrlMap");
                if (audioMap != null) {
                    // The highQuality URL replaces audioUrl only at bitrate 192, and aacplus
                    // encoding there switches the format to audio/mp4.
                    JSONObject highQuality = audioMap.getJSONObject("highQuality");
                    String bitrate = highQuality.optString("bitrate");
                    if ("192".equals(bitrate)) {
                        audioUrl = highQuality.optString("audioUrl");
                        String enc = highQuality.optString("encoding");
                        if ("aacplus".equals(enc)) {
                            format = "audio/mp4";
                        }
                    }
                } else {
                    // Without audioUrlMap the top-level audioUrl is the last choice, and the
                    // format becomes audio/mp4 even if an additionalAudioUrl link is used in the
                    // end.
                    fallbackUrl = track.getString("audioUrl");
                    format = "audio/mp4";
                }

                int trackLength = track.optInt("trackLength", 0);

                String title = track.getString("songName");
                track.getString("albumDetailUrl");
                String artUrl = track.getString("albumArtUrl");
                String trackToken = track.getString("trackToken");
                int rating = track.getInt("songRating");

                // URL priority is audioUrl, then the string additionalAudioUrl, then the fallback;
                // a track with none of them is dropped.
                if (audioUrl != null) {
                    songs.add(new Song(album, artist, audioUrl, title, artUrl, trackToken, rating, trackLength, format));
                } else if (additionalUrl != null) {
                    songs.add(new Song(album, artist, additionalUrl, title, artUrl, trackToken, rating, trackLength, format));
                } else if (fallbackUrl != null) {
                    songs.add(new Song(album, artist, fallbackUrl, title, artUrl, trackToken, rating, trackLength, format));
                }
            }
            return songs;

        } catch (JSONException jsonError) {
            return null;
        }
    }

    /**
     * Fetches the user's stations, with art URLs, through callMethod and returns them in server
     * order; null on a failed status or unreadable JSON.
     */
    public final List<Station> getStations() {
        try {
            JSONObject params = new JSONObject();
            params.accumulate("includeStationArtUrl", Boolean.TRUE);

            JSONObject response = this.callMethod("user.getStationList", params, false);
            if (!this.checkStatus(response, "Failed to get Stations")) return null;

            JSONObject result = response.getJSONObject("result");
            JSONArray stationArray = result.getJSONArray("stations");

            this.stations = new ArrayList();
            int count = stationArray.length();

            for (int i = 0; i < count; ++i) {
                JSONObject station = stationArray.optJSONObject(i);
                String stationId = station.getString("stationId");
                String stationToken = station.getString("stationToken");
                boolean isQuickMix = station.optBoolean("isQuickMix");
                // Name and art URL default to empty strings, while a missing stationId or
                // stationToken aborts the whole list.
                String name = station.optString("stationName", "");
                String artUrl = station.optString("artUrl", "");

                this.stations.add(new Station(stationId, stationToken, isQuickMix, name, artUrl));
            }

            return this.stations;

        } catch (JSONException jsonError) {
            jsonError.printStackTrace();
            return null;
        }
    }

    /**
     * Posts partner credentials and device model as unencrypted JSON to the secure URL; returns
     * false only when checkStatus fails, and true even if reading the result's fields stops early.
     */
    public final boolean partnerLogin() {
        JSONObject response = null;
        String url = this.config.secureBaseUrl + "method=auth.partnerLogin";

        try {
            JSONObject params = new JSONObject();
            params.accumulate("username", this.config.partnerUsername);
            params.accumulate("password", this.config.partnerPassword);
            params.accumulate("deviceModel", this.config.deviceModel);
            params.accumulate("version", "5");
            params.accumulate("includeUrls", Boolean.TRUE);

            response = post(url, params.toString());
        } catch (JSONException ignored) {
        }

        if (!this.checkStatus(response, "Failed at Partner Login")) return false;

        try {
            JSONObject result = response.getJSONObject("result");
            String syncTime = result.optString("syncTime");

            // An empty syncTime throws ApiException carrying the result text; it is not a
            // JSONException, so it leaves the method.
            if (syncTime.equals("")) {
                throw new ApiException(result.toString());
            }

            this.partnerAuthToken = result.getString("partnerAuthToken");
            // syncTime arrives encrypted as hex; decrypt drops its first four bytes and the rest
            // must parse as a decimal long.
            this.serverSyncTime = Long.valueOf(decrypt(syncTime));
            this.partnerId = result.getInt("partnerId");

        } catch (JSONException ignored) {
        }

        return true;
    }

    /**
     * Sends positive or negative feedback for the song's track token; a failed status is only
     * logged.
     */
    public final void rateSong(Song song, boolean positive) {
        try {
            JSONObject params = new JSONObject();
            params.accumulate("trackToken", song.trackToken);
            params.accumulate("isPositive", positive);

            JSONObject result = this.callMethod("station.addFeedback", params, false);
            this.checkStatus(result, "failed to rate song");
        } catch (JSONException ignored) {
        }
    }

    /**
     * Second login step: it needs partnerAuthToken, partnerId and the sync times from the partner
     * step, and on success sets the userAuthToken and userId that callMethod requires.
     */
    public final void userLogin(String username, String password) {
        try {
            JSONObject params = new JSONObject();
            params.accumulate("loginType", "user");
            params.accumulate("username", username);
            params.accumulate("password", password);
            params.accumulate("partnerAuthToken", this.partnerAuthToken);
            params.accumulate("syncTime", this.currentSyncTime());

            // Unlike partnerLogin, this body is encrypted with the config's key, and the partner
            // token is URL-encoded into the query.
            String encrypted = this.encrypt(params.toString());

            String partnerToken = this.partnerAuthToken;
            String encodedToken;
            try {
                encodedToken = URLEncoder.encode(partnerToken, "ISO-8859-1");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("ISO-8859-1", e);
            }

            String endpoint = String.format(this.config.secureBaseUrl + "method=auth.userLogin&auth_token=%s&partner_id=%d", encodedToken, this.partnerId);

            JSONObject response = post(endpoint, encrypted);
            if (response == null) return;

            if (!"ok".equals(response.getString("stat"))) {
                // A non-ok stat throws the unchecked ApiException, which reaches the caller
                // instead of being swallowed like JSON errors.
                throw new ApiException();
            }

            JSONObject result = response.getJSONObject("result");
            this.userAuthToken = result.getString("userAuthToken");
            this.userId = result.getLong("userId");

            System.nanoTime();
            result.getInt("listeningTimeoutMinutes");

        } catch (JSONException ignored) {
        }
    }

    // server time plus the seconds elapsed locally since login started
    public final long currentSyncTime() {
        // With serverSyncTime 1000 and localSyncTime 500, a call at local second 530 returns 1030;
        // unboxing throws NullPointerException if either time is unset.
        long currentTime = System.currentTimeMillis() / 1000L;
        return this.serverSyncTime + (currentTime - this.localSyncTime);
    }
}
