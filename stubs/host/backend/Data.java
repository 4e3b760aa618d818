// Stand-in for the app's back end (used by tests and the start command): the seed data model, read
// with Gson from stubs/backend-data.json. Field names (or @SerializedName) are the keys of that file.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Data {
    List<Profile> profiles = new ArrayList<>();
    List<Invitation> invitations = new ArrayList<>();
    List<Category> categories = new ArrayList<>();
    List<Supplier> suppliers = new ArrayList<>();
    List<Building> buildings = new ArrayList<>();
    List<BoardMessage> board = new ArrayList<>();
    List<Repayment> repayments = new ArrayList<>();
    List<Maintenance> maintenances = new ArrayList<>();
    /** Image name to base64 bytes, used by captures and by image documents. */
    Map<String, String> images = new HashMap<>();

    static class Profile {
        @SerializedName("profileID") int id;
        String email, password, firstname, lastname;   // password null: a Facebook-only profile
        boolean privacyAccepted, marketingAccepted;
        List<Integer> buildings = new ArrayList<>();
    }

    static class Invitation {
        @SerializedName("invitationID") String id;
        @SerializedName("buildingID") int buildingId;
        transient Integer usedBy;                      // profile that accepted it
    }

    static class Category {
        @SerializedName("maintenanceCategoryID") int id;
        String name;
    }

    static class Supplier {
        @SerializedName("supplierID") int id;
        String name;
    }

    static class Building {
        @SerializedName("buildingID") int id;
        String name, address, addressNumber, city, zipCode;
        JsonObject province, country;
        List<Apartment> apartments = new ArrayList<>();
        Node storage = new Node();
    }

    static class Apartment {
        @SerializedName("apartmentID") int id;
        String name, number, floor;
        Node storage = new Node();
    }

    /** A folder (folders/files lists) or a file (text or image content) of a storage tree. */
    static class Node {
        String name, createdDate, text, image;
        List<Node> folders = new ArrayList<>();
        List<Node> files = new ArrayList<>();
        transient String id;
        transient byte[] bytes;
    }

    static class BoardMessage {
        @SerializedName("boardMessageID") int id;
        @SerializedName("buildingID") int buildingId;
        String title, message, createdDate;
        boolean read;
        JsonObject author;
        Appointment appointment;
    }

    static class Appointment {
        String startDate, endDate, description;
    }

    static class Repayment {
        @SerializedName("repaymentID") int id;
        @SerializedName("buildingID") int buildingId;
        @SerializedName("apartmentID") Integer apartmentId;
        String number, name, createdDate, expireDate, paymentDate, status;
        double amount;
    }

    static class Maintenance {
        @SerializedName("maintenanceID") int id;
        @SerializedName("buildingID") int buildingId;
        @SerializedName("maintenanceCategoryID") Integer categoryId;
        String maintenanceType, title, message, createdDate;
        JsonObject author;
        List<StatusEntry> statuses = new ArrayList<>();
        List<Capture> captures = new ArrayList<>();
    }

    static class StatusEntry {
        String status, date, description;
        @SerializedName("supplierID") Integer supplierId;
    }

    static class Capture {
        String key, image;
        transient byte[] bytes;
    }

    /** Reads the data file (system property backend.data, default stubs/backend-data.json). */
    static Data load() {
        Path file = Paths.get(System.getProperty("backend.data", "stubs/backend-data.json"));
        Data d;
        try (Reader in = new InputStreamReader(Files.newInputStream(file), StandardCharsets.UTF_8)) {
            d = new Gson().fromJson(in, Data.class);
        } catch (Exception e) {
            throw new IllegalStateException("backend: cannot read " + file.toAbsolutePath() + ": " + e, e);
        }
        for (Maintenance m : d.maintenances)
            for (Capture c : m.captures) c.bytes = d.image(c.image);
        for (Building b : d.buildings) {
            d.prepare(b.storage, "b" + b.id, new int[1]);
            for (Apartment a : b.apartments) d.prepare(a.storage, "a" + a.id, new int[1]);
        }
        return d;
    }

    private void prepare(Node dir, String prefix, int[] counter) {
        dir.id = prefix + "-" + counter[0]++;
        for (Node f : dir.files) {
            f.id = prefix + "-" + counter[0]++;
            f.bytes = f.image != null ? image(f.image) : (f.text == null ? "" : f.text).getBytes(StandardCharsets.UTF_8);
        }
        for (Node sub : dir.folders) prepare(sub, prefix, counter);
    }

    private byte[] image(String name) {
        String b64 = images.get(name);
        if (b64 == null) throw new IllegalStateException("backend: no image named " + name + " in the data file");
        return Base64.getDecoder().decode(b64);
    }
}
