/*
 * Gives a TextView's text classifier. A classifier set explicitly wins; otherwise the one from the
 * system TextClassificationManager is used, or TextClassifier.NO_OP when that service is absent.
 */
package unnamed;

import android.view.textclassifier.TextClassificationManager;
import android.view.textclassifier.TextClassifier;
import android.widget.TextView;

import androidx.core.util.Preconditions;

public final class TextViewClassifier {
  public TextClassifier classifier;
  public TextView textView;
  public TextViewClassifier(TextView textView) {
    // A null text view fails here with NullPointerException.
    this.textView = (TextView) Preconditions.checkNotNull(textView);
  }
  /**
   * A resolved classifier is not stored, so the manager is asked on every call; setting null
   * brings back that lookup.
   */
  public TextClassifier getTextClassifier() {
    if (classifier == null) {
      return Api26Impl.resolveTextClassifier(textView);
    } else {
      return classifier;
    }
  }
  public void setTextClassifier(TextClassifier textClassifier) {
    classifier = textClassifier;
  }

   public static abstract class Api26Impl {
    public static TextClassifier resolveTextClassifier(TextView view) {
      TextClassificationManager textClassificationManager =
          view.getContext().getSystemService(TextClassificationManager.class);
      if (textClassificationManager != null) {
        return textClassificationManager.getTextClassifier();
      } else {
        return TextClassifier.NO_OP;
      }
    }
  }
}
