// Stand-in for Google Sign-In: a signed-in Google account (id, email, name, photo URL, and an id
// token when one was requested).
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike the Play services class, this stub has no getAccount(), getServerAuthCode(),
 * getGivenName(), getFamilyName() or granted scopes; it keeps only the id, id token, email,
 * display name and photo URL.
 */
public class GoogleSignInAccount {

    private final String id;
    private final String idToken;
    private final String email;
    private final String displayName;
    private final Uri photoUrl;

    GoogleSignInAccount(String id, String idToken, String email, String displayName, Uri photoUrl) {
        this.id = id;
        this.idToken = idToken;
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    String toJson() {
        try {
            return new JSONObject()
                    .putOpt("id", id)
                    .putOpt("idToken", idToken)
                    .putOpt("email", email)
                    .putOpt("displayName", displayName)
                    .putOpt("photoUrl", photoUrl == null ? null : photoUrl.toString())
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static GoogleSignInAccount fromJson(String json) {
        try {
            JSONObject o = new JSONObject(json);
            String photo = o.optString("photoUrl", null);
            return new GoogleSignInAccount(o.optString("id", null), o.optString("idToken", null),
                    o.optString("email", null), o.optString("displayName", null),
                    photo == null ? null : Uri.parse(photo));
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "GoogleSignInAccount{id=" + id + ", email=" + email + ", displayName=" + displayName
                + ", photoUrl=" + photoUrl + ", idToken=" + (idToken == null ? "none" : "present") + "}";
    }
}
