package ixveria.com.br.meupoema.callbacks;

/**
 * Lifecycle and navigation hooks for content screens; implementers must supply all eight methods.
 */
public interface ContentCallbacks {
    public void onCardImageSaved();

    public void onSaveDirectoryError();

    public void onRefresh();

    public void onReload();

    public void onSelect();

    public void onFinish();

    public void onBack();

    public void onSaveCardImageError();
}
