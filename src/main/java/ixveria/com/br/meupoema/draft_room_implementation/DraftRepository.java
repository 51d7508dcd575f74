/*
 * Sits between the view model and DraftDao. Reads pass straight through as LiveData. Each write is
 * handed to a fresh AsyncTask so that the DAO's blocking transaction runs off the main thread. The
 * all-drafts LiveData is created once in the constructor and shared by every caller, whereas each
 * getDraftById call builds a new one.
 */
package ixveria.com.br.meupoema.draft_room_implementation;

import android.app.Application;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;

import java.util.List;

import ixveria.com.br.meupoema.models.Draft;

class DraftRepository {

    private final DraftDao draftDao;
    private final LiveData<List<Draft>> allDrafts;


    DraftRepository(Application application) {
        // getDatabase returns null when no user is logged in, so a repository must only be built
        // after login; otherwise the next line throws.
        DraftRoomDataBase db = DraftRoomDataBase.getDatabase(application);
        draftDao = db.draftDao();
        allDrafts = draftDao.getAllDrafts();
    }

    // Room executes all queries on a separate thread.
// Observed LiveData will notify the observer when the data has changed.

    void deleteDraft(int draftId) {
        new DeleteDraftTask(draftDao).execute(draftId);
    }

    LiveData<List<Draft>> getAllDrafts() {
        return allDrafts;
    }

    LiveData<Draft> getDraftById(int draftId) {
        return draftDao.getDraftById(draftId);
    }

    void insertDraft(Draft draft) {
        new InsertDraftTask(draftDao).execute(draft);
    }

    void updateDraft(String title, String text, String category, int draftId, String textAlignment) {
        // AsyncTask takes a single varargs type, so the id travels as text in slot 3 and
        // UpdateDraftTask parses it back: id 12 becomes "12" and then 12 again. The order of these
        // five strings must match that task.
        new UpdateDraftTask(draftDao).execute(title, text, category, String.valueOf(draftId), textAlignment);
    }

    static class InsertDraftTask extends AsyncTask<Draft, Void, Void> {

        private final DraftDao draftDao;

        InsertDraftTask(DraftDao draftDao) {
            this.draftDao = draftDao;
        }

        @Override
        protected Void doInBackground(Draft... drafts) {
            // Only the first argument is used, and each task instance can be executed once, which
            // is why every call creates a new one.
            draftDao.insert(drafts[0]);
            return null;
        }
    }

    static class UpdateDraftTask extends AsyncTask<String, Void, Void> {
        private final DraftDao draftDao;

        UpdateDraftTask(DraftDao draftDao) {
            this.draftDao = draftDao;
        }

        @Override
        protected Void doInBackground(String... strings) {
            // The indexes mirror the order built in updateDraft; parseInt throws if slot 3 is not
            // a decimal integer.
            draftDao.update(strings[0], strings[1], strings[2], Integer.parseInt(strings[3]), strings[4] );
            return null;
        }
    }

    static class DeleteDraftTask extends AsyncTask<Integer, Void, Void> {
        private final DraftDao draftDao;

        DeleteDraftTask(DraftDao draftDao) {
            this.draftDao = draftDao;
        }

        @Override
        protected Void doInBackground(Integer... ints) {
            draftDao.deleteById(ints[0]);
            return null;
        }
    }

}
