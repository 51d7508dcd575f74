package ixveria.com.br.meupoema.callbacks;

/**
 * Card image save hooks for content screens; implementers must supply all eight methods.
 */
public interface ContentCallbacks {
    public void onCardImageSaved();

    public void onSaveDirectoryError();

    public void onSaveDirectoryReady();

    public void onCardImageSaving();

    public void onSaveProfileCardImageError();

    public void onProfileCardImageSaved();

    public void onCardImageSaveEnded();

    public void onSaveCardImageError();
}
