/*
 * Exposes draft reads and writes to the UI, forwarding each call to a DraftRepository created with
 * the application. The view model outlives configuration changes, so getAllDrafts keeps returning
 * the same LiveData. getDraftById yields a new LiveData on each call, so callers should observe it
 * once rather than fetch it repeatedly.
 */
package ixveria.com.br.meupoema.draft_room_implementation;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import java.util.List;

import ixveria.com.br.meupoema.models.Draft;

public class DraftViewModel extends AndroidViewModel {

    private final DraftRepository repository;
    private final LiveData<List<Draft>> allDrafts;

    public DraftViewModel(Application application) {
        super(application);
        repository = new DraftRepository(application);
        allDrafts = repository.getAllDrafts();
    }

    public void deleteDraft(int draftId) {
        repository.deleteDraft(draftId);
    }

    public LiveData<List<Draft>> getAllDrafts() {
        return allDrafts;
    }

    public LiveData<Draft> getDraftById(int draftId) {
        return repository.getDraftById(draftId);
    }

    public void insertDraft(Draft draft) {
        repository.insertDraft(draft);
    }

    public void updateDraft(String title, String text, String category, int draftId, String textAlignment) {
        repository.updateDraft(title, text, category, draftId, textAlignment);
    }
}
