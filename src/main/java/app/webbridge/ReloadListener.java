package app.webbridge;

// Called once a verification has run, so that the page can be reloaded.
public interface ReloadListener {
    void onReload();
}
