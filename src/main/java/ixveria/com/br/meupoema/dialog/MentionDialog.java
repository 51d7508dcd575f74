/*
 * Shows a dialog where the user types a name, submits it and picks a person from a paged result
 * list to mention, and the pick is handed to the listener given to the constructor. setupViews
 * must run before show and before any query, because it builds the views and the adapter that
 * search and the callbacks use. Submitting a query calls search, which resets paging and requests
 * the first page; scrolling to the end of a list holding at least limit rows triggers loadPage for
 * the next one. Both requests report back to onResponse or onErrorResponse on this object, which
 * update the shared items list, the offset and the firstPage, scrollPending and endReached flags.
 */
package ixveria.com.br.meupoema.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import ixveria.com.br.meupoema.R;
import ixveria.com.br.meupoema.adapters.ProfileListAdapter;
import ixveria.com.br.meupoema.listeners.PoemImageListener;
import ixveria.com.br.meupoema.models.ProfileData;
import ixveria.com.br.meupoema.models.SessionUser;
import ixveria.com.br.meupoema.network.NetworkManager;
import ixveria.com.br.meupoema.searchlauncher.LogoutHelper;
import ixveria.com.br.meupoema.util.UserAgentProvider;

/**
 * Search dialog for picking a person to mention; it is both the Volley success and error listener
 * for its own paged search requests, so every response funnels into onResponse(JSONObject) or
 * onErrorResponse(VolleyError).
 */
public class MentionDialog implements PoemImageListener, Response.ErrorListener, Response.Listener<JSONObject> {

  private final Activity activity;
  private RequestQueue requestQueue;
  private final Dialog dialog;
  private SessionUser user;
  private ProgressBar progressBar;
  private SearchView searchView;
  private ImageView backgroundImage;
  private TextView infoTextView;
  private TextView noResultTextView;
  private RecyclerView recyclerView;
  private ProfileListAdapter adapter;
  /**
   * Rows shown by the adapter, which is built over this same list; search clears it and a
   * first-page response refills it.
   */
  private List<Object> items = new ArrayList<>();
  /**
   * Start index of the next page to request: 0 for a fresh search, then raised by limit after each
   * non-empty page, giving 0, 20, 40.
   */
  private int offset;
  private int limit = 20;
  /**
   * Armed when a scroll starts while the list holds at least limit rows; onScrolled loads a page
   * only while it is set and clears it first, so one scroll to the end sends one request.
   */
  private boolean scrollPending = false;
  /**
   * True while the next response is treated as a fresh search that replaces the list; set false
   * just before a later page is requested and set true again after each response or error that
   * reaches the end of its handler.
   */
  private boolean firstPage = true;
  /**
   * Set when a later page comes back empty; stops further page loads until the next search clears
   * it.
   */
  private boolean endReached = false;
  /**
   * Put on every request so that search can cancel one still in flight.
   */
  private final String requestTag = MentionDialog.class.getSimpleName();
  private PoemImageListener listener;

  public MentionDialog(final Activity activity, SessionUser user, PoemImageListener listener) {
    this.activity = activity;
    this.user = user;
    this.dialog = new Dialog(activity);
    this.listener = listener;
    requestQueue = NetworkManager.getInstance(activity).getRequestQueue();
  }

  private void search(String searchText) {
    // A page still pending for the previous query must not land in this one.
    requestQueue.cancelAll(requestTag);
    items.clear();
    adapter.notifyDataSetChanged();
    // Paging starts again from offset 0 with 20 rows per page for the new query.
    offset = 0;
    limit = 20;
    firstPage = true;
    endReached = false;
    setInfoVisible(false);
    setNoResultVisible(false);
    setProgressVisible(true);

    // The query carries the search text, the paging window and the session user id; offset is 0
    // here, so this asks for the first page.
    String url = "https://www.app-host.example/api/rest/v1/search/person_mention.php?search_string="
        + Uri.encode(searchText).replaceAll(" ", "%20")
        + "&start_paging="
        + offset
        + "&limit_paging="
        + limit
        + "&session_user_id="
        + user.getId();
    Request<JSONObject> r =
        new JsonObjectRequest(Request.Method.GET, url, null, this, this) {
          @Override
          public Map<String, String> getHeaders() {
            Map<String, String> params = new HashMap<>();
            params.put("Token", user.getJwtToken());
            params.put("User-Agent", UserAgentProvider.INSTANCE.userAgent());
            return params;
          }
        };
    r.setTag(requestTag);
    // Volley's DefaultRetryPolicy with a 27000 ms timeout, one retry and a backoff multiplier of
    // 1.0, so the retry keeps the same timeout.
    r.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(27000, 1, 1.0F));
    requestQueue.add(r);
  }

  /**
   * Fetches the page at the current offset; offset only advances in onResponse(JSONObject) after
   * a non-empty page, so a failed page is requested again from the same offset.
   */
  private void loadPage(String searchText) {
    // After an empty later page nothing more is requested for this query; only search clears the
    // flag.
    if (endReached) {
      return;
    }
    String url = "https://www.app-host.example/api/rest/v1/search/person_mention.php?search_string="
        + Uri.encode(searchText).replaceAll(" ", "%20")
        + "&start_paging="
        + offset
        + "&limit_paging="
        + limit
        + "&session_user_id="
        + user.getId();
    Request<JSONObject> r =
        new JsonObjectRequest(Request.Method.GET, url, null, this, this) {
          @Override
          public Map<String, String> getHeaders() {
            Map<String, String> params = new HashMap<>();
            params.put("Token", user.getJwtToken());
            params.put("User-Agent", UserAgentProvider.INSTANCE.userAgent());
            return params;
          }
        };
    r.setTag(requestTag);
    r.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(27000, 1, 1.0F));
    requestQueue.add(r);
  }

  /**
   * Shows or hides the background image and the info text together; hidden when a search starts,
   * shown again after a failed first page or a server validation error.
   */
  private void setInfoVisible(boolean infoVisible) {
    backgroundImage.setVisibility(infoVisible ? View.VISIBLE : View.GONE);
    infoTextView.setVisibility(infoVisible ? View.VISIBLE : View.GONE);
  }

  private void setNoResultVisible(boolean noResultVisible) {
    noResultTextView.setVisibility(noResultVisible ? View.VISIBLE : View.GONE);
  }

  private void setProgressVisible(boolean progressVisible) {
    progressBar.setVisibility(progressVisible ? View.VISIBLE : View.GONE);
  }

  @Override
  public void onErrorResponse(VolleyError volleyError) {
    NetworkManager.getInstance(activity).showError(activity, volleyError);
    // Only a failed fresh search restores the info view; a failed later page arrives with
    // firstPage false, so the rows already shown stay and only the loading row goes.
    if (firstPage) {
      setInfoVisible(true);
      setProgressVisible(false);
    }
    adapter.removeLoadingMore();
    // Reset so that a later scroll to the end can arm paging again.
    scrollPending = false;
    firstPage = true;
  }

  @Override
  public void onProfileClicked(ProfileData profileData, View view) {
    // Forwards the pick to the caller's listener, then closes the dialog and takes focus off the
    // search field.
    listener.onProfileClicked(profileData, view);
    dialog.dismiss();
    searchView.clearFocus();
  }

  public void setupViews() {
    dialog.setTitle("Mencionar pessoas");
    dialog.setContentView(R.layout.dialog_user_search_popup);
    // getWindow can return null, so the animation is set only when a window exists.
    if (dialog.getWindow() != null) {
      dialog.getWindow().setWindowAnimations(android.R.style.Animation_Dialog);
    }

    // get references to views
    searchView = dialog.findViewById(R.id.search_view);
    progressBar = dialog.findViewById(R.id.loading_progress_bar);
    backgroundImage = dialog.findViewById(R.id.background_default);
    infoTextView = dialog.findViewById(R.id.info_text_view);
    noResultTextView = dialog.findViewById(R.id.no_result_text_view);
    recyclerView = dialog.findViewById(R.id.recycler_view);
    // The RecyclerView's own size does not depend on its rows, so it can skip re-measuring itself
    // when they change.
    recyclerView.setHasFixedSize(true);
    // onScrolled casts the layout manager to LinearLayoutManager, so this must stay a
    // LinearLayoutManager.
    recyclerView.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(activity));

    recyclerView.addOnScrollListener(
        new androidx.recyclerview.widget.RecyclerView.OnScrollListener() {

          @Override
          public void onScrollStateChanged(
              final androidx.recyclerview.widget.RecyclerView recyclerView, final int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Arms paging only when the list holds at least a full page (20 rows); a result of 7
            // rows never arms it.
            if (firstPage && items.size() >= limit) {
              scrollPending = true;
            }
          }

          @Override
          public void onScrolled(final androidx.recyclerview.widget.RecyclerView view, int dx, int dy) {
            super.onScrolled(view, dx, dy);
            final LinearLayoutManager layoutManager =
                (LinearLayoutManager) view.getLayoutManager();
            if (layoutManager == null) {
              return;
            }
            final int visibleItemCount = layoutManager.getChildCount();
            int itemCount = layoutManager.getItemCount();
            int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
            // The end counts as reached when the first visible position plus the visible count
            // equals the item count, e.g. 12 + 8 == 20 with 20 rows.
            if (scrollPending
                && !endReached
                && firstVisibleItem + visibleItemCount == itemCount) {
              // scrolled to the end of the list
              scrollPending = false;
              // With firstPage false, onResponse appends the coming page instead of replacing the
              // list.
              firstPage = false;
              // check validity of session token
              if (user.getJwtToken() == null || user.getJwtToken().length() <= 0) {
                Toast.makeText(activity, R.string.invalid_session_token_alert, Toast.LENGTH_SHORT)
                    .show();
                LogoutHelper.logout(activity);
              } else {
                adapter.showLoadingMore();
                // Posting runs the adapter change and the request after this scroll callback
                // returns, because RecyclerView does not accept adapter updates during a scroll
                // callback.
                view.post(this :: loadNextPage);
              }
            }
          }

          private void loadNextPage() {
            adapter.notifyItemInserted(items.size());
            // Uses the text now in the search field, so it must still match the query of the first
            // page for the offsets to line up.
            loadPage(searchView.getQuery().toString());
          }
        });

    // The adapter gets this dialog as its PoemImageListener, whose onProfileClicked forwards the
    // pick.
    adapter = new ProfileListAdapter(activity, items, this);
    recyclerView.setAdapter(adapter);

    searchView.setOnQueryTextListener(
        new SearchView.OnQueryTextListener() {
          @Override
          public boolean onQueryTextSubmit(String query) {
            // Only a submitted query searches; returning false leaves SearchView's default submit
            // handling in place.
            search(query);
            return false;
          }

          @Override
          public boolean onQueryTextChange(String newText) {
            // Typing alone never starts a search.
            return false;
          }
        });
  }

  @Override
  public void onResponse(JSONObject response) {
    // Drops the loading row of a later page before its results are appended after it; a fresh
    // search has none (its list was cleared).
    adapter.removeLoadingMore();
    setInfoVisible(false);
    setProgressVisible(false);

    try {
      String message = response.getString("message");
      String validationCode = response.getString("validationCode");
      // Any code other than NO_ERROR yields no rows: SESSION_EXPIRED logs out and returns before
      // the flag reset at the end, and any other code shows the server's message and brings back
      // the info view.
      if (!validationCode.equals("NO_ERROR")) {
        if (validationCode.equals("SESSION_EXPIRED")) {
          Toast.makeText(activity, "Sua sessão expirou! Saindo...", Toast.LENGTH_LONG).show();
          LogoutHelper.logout(activity);
          return;
        } else {
          Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
          setInfoVisible(true);
          setProgressVisible(false);
        }
      } else {
        if (firstPage) {
          // The anonymous TypeToken subclass keeps the generic List<ProfileData> type, which
          // erasure would otherwise lose, so Gson can build ProfileData items.
          Type type = new com.google.gson.reflect.TypeToken<List<ProfileData>>() {}.getType();
          ArrayList<ProfileData> listaFresh = new com.google.gson.Gson().fromJson(response.getString("data"), type);
          // Gson returns null for a null or empty data string; the no-result text is shown and the
          // method returns before the flag reset below, with firstPage already true on this
          // branch.
          if (listaFresh == null) {
            setNoResultVisible(true);
            return;
          }
          if (listaFresh.size() > 0) {
            setNoResultVisible(false);
            items.clear();
            items.addAll(listaFresh);
            adapter.notifyDataSetChanged();
            // The next page starts after this one, so offset 0 becomes 20.
            offset = offset + limit;
          } else {
            items.clear();
            adapter.notifyDataSetChanged();
            setNoResultVisible(true);
          }
        } else {
          Type type = new com.google.gson.reflect.TypeToken<List<ProfileData>>() {}.getType();
          ArrayList<ProfileData> listaFresh = new com.google.gson.Gson().fromJson(response.getString("data"), type);
          if (listaFresh == null) {
            // Paging is armed again for this query.
            firstPage = true;
            return;
          }
          if (listaFresh.size() > 0) {
            adapter.addProfiles(listaFresh);
            // After the second page, offset 20 becomes 40.
            offset = offset + limit;
          } else {
            // An empty later page ends paging for this query.
            endReached = true;
          }
        }
      }
    } catch (Exception e) {
      // A missing key or unparsable data lands here, and the method then goes on to the flag reset
      // below.
      firstPage = true;
      e.printStackTrace();
      Toast.makeText(activity, "Houve um erro ao recuperar pesquisa.", Toast.LENGTH_SHORT).show();
    }
    // Runs after every outcome except a session expiry, so the paging flags never stay set.
    scrollPending = false;
    firstPage = true;
  }

  public void show() {
    // A second show call on a dialog that is already open does nothing.
    if (!dialog.isShowing()) {
      dialog.show();
    }
  }
}
