/*
 * Declares the draft table operations: writes (insert, update, delete by id) return nothing, and
 * reads return LiveData that follows the table.
 */
package ixveria.com.br.meupoema.draft_room_implementation;

import androidx.lifecycle.LiveData;

import java.util.List;

import ixveria.com.br.meupoema.models.Draft;

public interface DraftDao {

    void insert(Draft draft);

    LiveData<List<Draft>> getAllDrafts();

    void update(String newTitle, String newText, String newCategory, int draftId, String newTextAlignment);

    void deleteById(int draftId);

    LiveData<Draft> getDraftById(int draftId);
}
