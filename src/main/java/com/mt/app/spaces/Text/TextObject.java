/*
 * Turns server markup into plain text by first replacing underline tags with square brackets, then
 * parsing the result as HTML and flattening it to a String.
 */
package com.mt.app.spaces.Text;

import android.os.Build;
import android.text.Html;

public class TextObject {
    
    private String originalText;
    
    public TextObject (String string) {
        originalText = string;
    }
    
    public String prepare () {
        
        // replaceAll takes a regex, but these patterns hold no special characters, so 'a<u>b</u>'
        // becomes 'a[b]'.
        String preparedString = originalText
                .replaceAll("<u>", "[")
                .replaceAll("</u>", "]");
    
        // API 24 and above need the overload with mode flags; older versions use the one-argument
        // form.
        if (Build.VERSION.SDK_INT >= 24) {
            return Html.fromHtml(preparedString, Html.FROM_HTML_MODE_LEGACY).toString();
        } else {
            return Html.fromHtml(preparedString).toString();
        }
        
    }
    
}
