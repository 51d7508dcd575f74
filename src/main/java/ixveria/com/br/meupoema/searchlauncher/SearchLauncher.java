/*
 * Opens the multi-search screen with a category or hashtag term and its type stored in intent
 * extras, through one eagerly created shared instance.
 */
package ixveria.com.br.meupoema.searchlauncher;

import android.content.Context;
import android.content.Intent;

import ixveria.com.br.meupoema.activities.search.MultiSearchActivity;
import ixveria.com.br.meupoema.type.PostType;

public class SearchLauncher {

    private static final SearchLauncher instance = new SearchLauncher();

    private SearchLauncher() {
    }

    public static SearchLauncher getInstance() {
        return instance;
    }

    /**
     * Does nothing when called from the search screen itself, so that screen is not stacked on top
     * of itself.
     */
    public void openCategorySearch(Context context, String searchStr) {
        if (context instanceof MultiSearchActivity) return;
        Intent intent = new Intent(context, MultiSearchActivity.class);
        // The type is sent as the enum ordinal, so reordering the PostType constants changes which
        // type the search screen receives.
        intent.putExtra("autoSearchType", PostType.CATEGORY.ordinal());
        intent.putExtra("autoSearch", searchStr);
        context.startActivity(intent);
    }

    public void openHashTagSearch(Context context, String searchStr) {
        if (context instanceof MultiSearchActivity) return;
        Intent intent = new Intent(context, MultiSearchActivity.class);
        intent.putExtra("autoSearchType", PostType.HASH_TAG.ordinal());
        intent.putExtra("autoSearch", searchStr);
        context.startActivity(intent);
    }
}
