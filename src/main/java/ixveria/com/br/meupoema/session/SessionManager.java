/*
 * Parses a JWT and decodes the signed-in user from the JSON in its udata claim using Gson.
 * isLoggedIn only checks that the user holds a non-empty token.
 */
package ixveria.com.br.meupoema.session;

import com.auth0.android.jwt.JWT;
import com.google.gson.Gson;

import ixveria.com.br.meupoema.models.SessionUser;

public class SessionManager {

    private final JWT jwt;

    public SessionManager(String token){
        jwt = new JWT(token);
    }

    public static boolean isLoggedIn(SessionUser user){
        return user.getJwtToken()!=null && user.getJwtToken().length()>0;
    }

    public SessionUser loadUser(){
        String uData = jwt.getClaim("udata").asString();
        return new Gson().fromJson(uData, SessionUser.class);
    }

}
