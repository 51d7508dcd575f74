/*
 * Keeps one process-wide Volley request queue behind a lazily created singleton, and turns Volley
 * failures into Portuguese toast messages. Both fields are static, so every caller shares the same
 * queue. getRequestQueue returns null until getInstance has run at least once.
 */
package ixveria.com.br.meupoema.network;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

public class NetworkManager {

    /**
     * Static rather than per-instance, so it is built on the first getInstance call and reused for
     * the life of the process.
     */
    private static RequestQueue requestQueue;
    private static NetworkManager instance;

    private NetworkManager() {
    }

    /**
     * Synchronized so two concurrent first calls cannot build two managers or two queues; the
     * application context keeps the queue from holding on to the calling activity.
     */
    public static synchronized NetworkManager getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkManager();
        }

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }

        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public void showError(Context context, VolleyError error) {
        NetworkResponse response = error.networkResponse;
        String code;
        if (response != null) {
            // A 404 response yields "Código [404]" after the message; errors without a response
            // leave the suffix empty.
            code = String.format("Código [%s]", response.statusCode);
        } else {
            code = "";
        }
        if (error instanceof TimeoutError) {
            Toast.makeText(context, "Tempo limite atingido. " + code, Toast.LENGTH_LONG).show();
        } else if (error instanceof NoConnectionError) {
            Toast.makeText(context, "Sem conexão com a internet. " + code, Toast.LENGTH_LONG).show();
        } else if (error instanceof AuthFailureError) {
            Toast.makeText(context, "Erro de autenticação de rede. " + code, Toast.LENGTH_LONG).show();
        } else if (error instanceof ServerError) {
            Toast.makeText(context, "Erro inesperado no servidor. " + code, Toast.LENGTH_LONG).show();
        } else if (error instanceof NetworkError) {
            Toast.makeText(context, "Erro inesperado na rede. " + code, Toast.LENGTH_LONG).show();
        } else if (error instanceof ParseError) {
            Toast.makeText(context, "Houve um erro ao analisar os dados. " + code, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, "Houve um erro desconhecido ao recuperar dados. " + code, Toast.LENGTH_LONG).show();
        }
    }
}
