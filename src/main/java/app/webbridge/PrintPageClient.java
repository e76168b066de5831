/*
 * Starts a print job once the off-screen HTML page has finished loading. jobName is used for both
 * the job and the print adapter, with A4 as the default paper size.
 */
package app.webbridge;

import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class PrintPageClient extends WebViewClient {
  public final NativeBridge holder;
  public final String jobName;

  public PrintPageClient(NativeBridge h, String jn) {
    holder = h;
    jobName = jn;
  }

  @Override
  public void onPageFinished(WebView v, String url) {
    super.onPageFinished(v, url);
    try {
      PrintManager pm = (PrintManager) holder.activity.getSystemService(Context.PRINT_SERVICE);
      // The adapter is made here, after loading, so it works on the loaded page; any failure is
      // only logged and no print dialog appears.
      PrintDocumentAdapter adapter = v.createPrintDocumentAdapter(jobName);
      pm.print(
          jobName, adapter, new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());
    } catch (Exception ex) {
      Log.e("SyneZo", "printHTML onPageFinished failed", ex);
    }
  }
}
