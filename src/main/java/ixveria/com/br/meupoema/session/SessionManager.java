package ixveria.com.br.meupoema.session;

import f.b.a.a.e_2;
import f.c.d.f_2;

import ixveria.com.br.meupoema.models.SessionUser;

public class SessionManager {

    private final e_2 preferences;

    public SessionManager(String packageName){
        preferences = new e_2(packageName);
    }

    /**
     * A user counts as logged in only when the JWT token is non-null and not empty; a null user
     * throws.
     */
    public static boolean isLoggedIn(SessionUser user){
        return user.getJwtToken()!=null && user.getJwtToken().length()>0;
    }

    public SessionUser loadUser(){
        // Reads the stored user data under the key "udata" and maps it to a SessionUser.
        String uData = preferences.c("udata").a();
        return new f_2().j(uData, SessionUser.class);
    }

}
