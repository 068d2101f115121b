/*
 * Turns an HTML fragment into styled Android text that can be shown in a TextView. The constructor
 * parses the fragment once with Jsoup, and getSpannable walks the body recursively through
 * toSpannable. toSpannable handles br, img and code elements itself; for other elements it joins
 * the children's text, puts newlines around block elements, and then calls setSpans to add
 * formatting, colours, quotes and spoilers over the joined text. Images are fetched through an
 * ImageHandler callback. SimpleImageHandler takes bundled GIFs from assets and uses the image
 * loader for everything else, then refreshes its TextView once an asynchronous load finishes.
 * Colours come from processColor, which reads '#' hex values or looks names up in COLORS.
 */
package com.mt.app.spaces.html;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.classes.Toolkit;
import com.mt.app.spaces.html.spans.ParagraphBackgroundSpan;
import com.mt.app.spaces.html.spans.SpacesQuoteSpan;
import com.mt.app.spaces.html.spans.TagImageSpan;
import com.mt.app.spaces.html.themes.Style;
import com.mt.app.spaces.html.themes.ThemeDefault;
import com.mt.app.spaces.widgets.AnimatedTextView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

import pl.droidsonroids.gif.GifDrawable;

import prettify.PrettifyParser;

import syntaxhighlight.ParseResult;

public class Processor {

    /**
     * Callback that turns an image URL into a Drawable. toSpannable's listener sets the image span
     * on its own builder, so the span ends up in the returned text only when the handler calls
     * back before toSpannable returns; SimpleImageHandler does this on every path.
     */
    public interface ImageHandler {
        void setOnGetDrawableListener(String url, ImageHandler.OnGetDrawableListener listener);
        interface OnGetDrawableListener{
            void onGetDrawable(Drawable d);
        }
    }

    public static class SimpleImageHandler implements ImageHandler {
        /**
         * Read once when the class loads. Intrinsic sizes are multiplied by it, so a 20x20 image
         * at scaledDensity 2.0 gets 40x40 bounds.
         */
        private static float scaledDensity = SpacesApp.getInstance().getResources().getDisplayMetrics().scaledDensity;
        /**
         * View whose text is set again after an asynchronous load so the new bitmap is drawn. It
         * may be null, and then no refresh is posted.
         */
        private TextView tText;
        public SimpleImageHandler(TextView tText) {
            this.tText = tText;
        }
        @Override
        public void setOnGetDrawableListener(String url, final OnGetDrawableListener listener) {
            Drawable d = null;
            // Only the last path segment is used for the asset lookup, so "a/b/smile.gif" looks
            // for "emoji/smile.gif".
            String filename = new File(url).getName();
            // Bundled emoji come from assets; anything else goes through the image loader
            try{
                // If no asset has that name, open throws IOException and the code falls through to
                // the image loader.
                d = new GifDrawable(SpacesApp.getInstance().getAssets().open("emoji/"+filename));
            }catch(IOException e){
                LevelListDrawable list = new LevelListDrawable();
                // Off the main thread the loader can block, so the bitmap is loaded synchronously
                // and wrapped at once. On the main thread it must not block, so an empty
                // placeholder is handed out and filled in later.
                if(Looper.myLooper() != Looper.getMainLooper()){
                    Bitmap b = SpacesApp.getInstance().getImageLoader().loadImageSync(url);
                    d = new BitmapDrawable(SpacesApp.getInstance().getResources(), b);
                }else{
                    // Placeholder that receives the bitmap once asynchronous loading completes
                    d = list;
                    ImageLoadingListener mLoadListener = new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            if(list != null && list instanceof LevelListDrawable){
                                BitmapDrawable d = new BitmapDrawable(SpacesApp.getInstance().getResources(), loadedImage);
                                // The loaded bitmap becomes level 1, and setLevel(1) selects it.
                                // The bounds are scaled the same way as on the synchronous path.
                                list.addLevel(1, 1, d);
                                list.setBounds(0, 0, Math.round(loadedImage.getWidth()*scaledDensity), Math.round(loadedImage.getHeight()*scaledDensity));
                                list.setLevel(1);
                                if(tText != null){
                                    // Setting the same text again makes the TextView lay out and
                                    // draw the placeholder at its new size. post runs this on the
                                    // view's thread.
                                    tText.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            tText.setText(tText.getText());
                                        }
                                    });
                                }
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }
                    };
                    SpacesApp.getInstance().getImageLoader().loadImage(url, mLoadListener);
                }

            }
            if(d!=null){
                // Bounds are scaled by scaledDensity before the drawable reaches the listener,
                // because the image span draws the drawable at these bounds.
                d.setBounds(0, 0, Math.round(d.getIntrinsicWidth()*scaledDensity), Math.round(d.getIntrinsicHeight()*scaledDensity));
                listener.onGetDrawable(d);
            }
        }

    }

    /**
     * Tag value set on a TagImageSpan whose src contains "/st/".
     */
    public static
    final Integer STICKER = 1;

    /**
     * Maps colour names to ARGB ints for processColor when a value does not start with '#'. Keys
     * are lowercase and the lookup is exact, so "Red" is not found.
     */
    public static HashMap<String, Integer> COLORS = new HashMap<>();
    static {
        COLORS.put("aliceblue", -984833);
        COLORS.put("antiquewhite", -332841);
        COLORS.put("aqua", -16711681);
        COLORS.put("aquamarine", -8388652);
        COLORS.put("azure", -983041);
        COLORS.put("beige", -657956);
        COLORS.put("bisque", -6972);
        COLORS.put("black", -16777216);
        COLORS.put("blanchedalmond", -5171);
        COLORS.put("blue", -16776961);
        COLORS.put("blueviolet", -7722014);
        COLORS.put("brown", -5952982);
        COLORS.put("burlywood", -2180985);
        COLORS.put("cadetblue", -10510688);
        COLORS.put("chartreuse", -8388864);
        COLORS.put("chocolate", -2987746);
        COLORS.put("coral", -32944);
        COLORS.put("cornflowerblue", -10185235);
        COLORS.put("cornsilk", -1828);
        COLORS.put("crimson", -2354116);
        COLORS.put("cyan", -16711681);
        COLORS.put("darkblue", -16777077);
        COLORS.put("darkcyan", -16741493);
        COLORS.put("darkgoldenrod", -4684277);
        COLORS.put("darkgray", -5658199);
        COLORS.put("darkgreen", -16751616);
        COLORS.put("darkkhaki", -4343957);
        COLORS.put("darkmagenta", -7667573);
        COLORS.put("darkolivegreen", -11179217);
        COLORS.put("darkorange", -29696);
        COLORS.put("darkorchid", -6737204);
        COLORS.put("darkred", -7667712);
        COLORS.put("darksalmon", -1468806);
        COLORS.put("darkseagreen", -7357297);
        COLORS.put("darkslateblue", -12042869);
        COLORS.put("darkslategray", -13676721);
        COLORS.put("darkturquoise", -16724271);
        COLORS.put("darkviolet", -7077677);
        COLORS.put("deeppink", -60269);
        COLORS.put("deepskyblue", -16728065);
        COLORS.put("dimgray", -9868951);
        COLORS.put("dodgerblue", -14774017);
        COLORS.put("firebrick", -5103070);
        COLORS.put("floralwhite", -1296);
        COLORS.put("forestgreen", -14513374);
        COLORS.put("fuchsia", -65281);
        COLORS.put("gainsboro", -2302756);
        COLORS.put("ghostwhite", -460545);
        COLORS.put("gold", -10496);
        COLORS.put("goldenrod", -2448096);
        COLORS.put("gray", -8355712);
        COLORS.put("green", -16744448);
        COLORS.put("greenyellow", -5374161);
        COLORS.put("honeydew", -983056);
        COLORS.put("hotpink", -38476);
        COLORS.put("indianred", -3318692);
        COLORS.put("indigo", -11861886);
        COLORS.put("ivory", -16);
        COLORS.put("khaki", -989556);
        COLORS.put("lavender", -1644806);
        COLORS.put("lavenderblush", -3851);
        COLORS.put("lawngreen", -8586240);
        COLORS.put("lemonchiffon", -1331);
        COLORS.put("lightblue", -5383962);
        COLORS.put("lightcoral", -1015680);
        COLORS.put("lightcyan", -2031617);
        COLORS.put("lightgoldenrodyellow", -329006);
        COLORS.put("lightgray", -2894893);
        COLORS.put("lightgreen", -7278960);
        COLORS.put("lightpink", -18751);
        COLORS.put("lightsalmon", -24454);
        COLORS.put("lightseagreen", -14634326);
        COLORS.put("lightskyblue", -7876870);
        COLORS.put("lightslategray", -8943463);
        COLORS.put("lightsteelblue", -5192482);
        COLORS.put("lightyellow", -32);
        COLORS.put("lime", -16711936);
        COLORS.put("limegreen", -13447886);
        COLORS.put("linen", -331546);
        COLORS.put("magenta", -65281);
        COLORS.put("maroon", -8388608);
        COLORS.put("mediumaquamarine", -10039894);
        COLORS.put("mediumblue", -16777011);
        COLORS.put("mediumorchid", -4565549);
        COLORS.put("mediumpurple", -7114533);
        COLORS.put("mediumseagreen", -12799119);
        COLORS.put("mediumslateblue", -8689426);
        COLORS.put("mediumspringgreen", -16713062);
        COLORS.put("mediumturquoise", -12004916);
        COLORS.put("mediumvioletred", -3730043);
        COLORS.put("midnightblue", -15132304);
        COLORS.put("mintcream", -655366);
        COLORS.put("mistyrose", -6943);
        COLORS.put("moccasin", -6987);
        COLORS.put("navajowhite", -8531);
        COLORS.put("navy", -16777088);
        COLORS.put("oldlace", -133658);
        COLORS.put("olive", -8355840);
        COLORS.put("olivedrab", -9728477);
        COLORS.put("orange", -23296);
        COLORS.put("orangered", -47872);
        COLORS.put("orchid", -2461482);
        COLORS.put("palegoldenrod", -1120086);
        COLORS.put("palegreen", -6751336);
        COLORS.put("paleturquoise", -5247250);
        COLORS.put("palevioletred", -2396013);
        COLORS.put("papayawhip", -4139);
        COLORS.put("peachpuff", -9543);
        COLORS.put("peru", -3308225);
        COLORS.put("pink", -16181);
        COLORS.put("plum", -2252579);
        COLORS.put("powderblue", -5185306);
        COLORS.put("purple", -8388480);
        COLORS.put("rebeccapurple", -10079335);
        COLORS.put("red", -65536);
        COLORS.put("rosybrown", -4419697);
        COLORS.put("royalblue", -12490271);
        COLORS.put("saddlebrown", -7650029);
        COLORS.put("salmon", -360334);
        COLORS.put("sandybrown", -744352);
        COLORS.put("seagreen", -13726889);
        COLORS.put("seashell", -2578);
        COLORS.put("sienna", -6270419);
        COLORS.put("silver", -4144960);
        COLORS.put("skyblue", -7876885);
        COLORS.put("slateblue", -9807155);
        COLORS.put("slategray", -9404272);
        COLORS.put("snow", -1286);
        COLORS.put("springgreen", -16711809);
        COLORS.put("steelblue", -12156236);
        COLORS.put("tan", -2968436);
        COLORS.put("teal", -16744320);
        COLORS.put("thistle", -2572328);
        COLORS.put("tomato", -40121);
        COLORS.put("turquoise", -12525360);
        COLORS.put("violet", -1146130);
        COLORS.put("wheat", -663885);
        COLORS.put("white", -1);
        COLORS.put("whitesmoke", -657931);
        COLORS.put("yellow", -256);
        COLORS.put("yellowgreen", -6632142);
    }

    /**
     * Body element of the parsed fragment. It is the root of every getSpannable call.
     */
    private Element mDocument;

    public Processor(String html){
        this.mDocument = Jsoup.parseBodyFragment(html).body();

    }

    /**
     * Converts one element and, through recursion, its subtree. br, img and code return early
     * without setSpans. Every other element gets its children's text joined, and then its own
     * spans through setSpans.
     */
    public CharSequence toSpannable(Element element, final ImageHandler handler){

        String tag = element.nodeName();

        if(tag.equals("br")){
            // Returns a bare newline, so no spans are applied to br.
            return "\n";
        }

        if(tag.equals("img")){
            final SpannableStringBuilder result = new SpannableStringBuilder();
            // U+FFFC is the one-character placeholder the image span covers. When src is empty it
            // stays in the text with no span.
            result.append("\uFFFC");
            final String src = element.attr("src");
            if(!TextUtils.isEmpty(src)){

                handler.setOnGetDrawableListener(src, new ImageHandler.OnGetDrawableListener() {
                    @Override
                    public void onGetDrawable(Drawable d) {
                        TagImageSpan span = new TagImageSpan(d, src);
                        if (src.contains("/st/")) {
                            span.setTag(STICKER);
                        }
                        // The span covers the whole builder, which holds only the placeholder
                        // character.
                        result.setSpan(span, 0, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                });

            }
            return result;
        }

        // Code is flattened to plain text and syntax-highlighted. It returns before setSpans, so
        // the code element's own style attribute and classes are not applied.
        if(tag.equals("code")){

            final ThemeDefault theme = new ThemeDefault();

            final StringBuilder code = new StringBuilder();

            // Only direct text nodes add text. A child element adds at most one newline, and only
            // when it is block-level or br.
            for(Node child: element.childNodes()){
                if(child instanceof Element){
                    Element eChild = (Element)child;
                    if((eChild.isBlock() || eChild.tag().getName().equals("br"))){
                        // Collapses runs of breaks, so "a<br><br>b" gives "a\nb".
                        if(!lastCharIsBreakLine(code)){
                            code.append('\n');
                        }
                    }
                }else
                if(child instanceof TextNode){
                    // getWholeText keeps the original whitespace and newlines, which code layout
                    // needs; text() would normalize them.
                    code.append(((TextNode)child).getWholeText());
                }
            }

            String currentCode = code.toString().trim();
            PrettifyParser prettifyParser = new PrettifyParser();
            String lang = element.attr("data-lang");
            if(TextUtils.isEmpty(lang)){
                // Falls back to "c" when data-lang is missing or empty.
                lang = "c";
            }
            List<ParseResult> list = prettifyParser.parse(lang, currentCode);
            SpannableStringBuilder sb = new SpannableStringBuilder();

            for(ParseResult result: list){
                // Only the first style key of each token picks its style.
                String key = (String)result.getStyleKeys().get(0);
                String str = currentCode.substring(result.getOffset(), result.getOffset()+result.getLength());
                Style style = theme.getStyle(key);
                int start = sb.length();
                sb.append(str);
                int end = sb.length();
                // OR-ing in 0xFF000000 makes the colour fully opaque; a theme colour 0x008800
                // becomes 0xFF008800.
                sb.setSpan(new ForegroundColorSpan(style.getColor() | 0xFF000000), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // A typeface of 0 (normal) adds no StyleSpan; positive values add bold or italic
                // styling.
                if(style.getTypeface()>0){
                    sb.setSpan(new StyleSpan(style.getTypeface()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            return sb;
        }
        SpannableStringBuilder result = new SpannableStringBuilder();

        // An element with no child elements uses element.text(), which joins its text with
        // normalized whitespace. Phone numbers in it become URLSpans.
        if(element.children().isEmpty()){
            SpannableStringBuilder tmp = new SpannableStringBuilder(element.text());
            Linkify.addLinks(tmp, Linkify.PHONE_NUMBERS);
            result.append(tmp);
        }else{
            Element pEl = null;
            for(Node child: element.childNodes()){
                if(child instanceof Element){
                    Element el = (Element)child;

                    CharSequence seq = toSpannable(el, handler);
                    // pEl is the last element sibling, and text nodes do not reset it. After a
                    // block element, a newline is added unless the next element's text is empty or
                    // already starts with one.
                    if(pEl!=null && isBlock(pEl) && seq.length()>0 && seq.charAt(0)!='\n'){
                        result.append('\n');
                    }

                    if(isBlock(el) && result.length()>0 && result.charAt(result.length()-1)!='\n'){
                        result.append('\n');
                    }
                    result.append(seq);
                    pEl = el;
                    // Skips the TextNode branch below, since this child has already been handled.
                    continue;
                }
                if(child instanceof TextNode){
                    // TextNode.text() normalizes whitespace, so source line breaks do not appear
                    // in the output.
                    SpannableStringBuilder tmp = new SpannableStringBuilder(((TextNode)child).text());
                    Linkify.addLinks(tmp, Linkify.PHONE_NUMBERS);
                    result.append(tmp);
                }
            }
        }

        // Elements with no child nodes, such as an empty <b></b>, get no spans and no quote or
        // spoiler handling.
        if(!element.childNodes().isEmpty()){
            setSpans(element, result, handler);
        }
        return result;
    }

    private static boolean lastCharIsBreakLine(StringBuilder sb){
        if(sb.length() == 0){
            return false;
        }
        return sb.charAt(sb.length()-1) == '\n';
    }

    /**
     * Treats code as a block, so highlighted snippets always sit on their own lines among their
     * siblings.
     */
    private static boolean isBlock(Element el){
        return el.isBlock() || "code".equals(el.tagName());
    }

    /**
     * Adds spans for el over the text its subtree produced, covering [0, len). len is taken before
     * any append, so the quote padding added later is outside every span here. Tag spans are
     * exclusive of each other, and the style attribute is applied on top of them.
     */
    private void setSpans(final Element el, SpannableStringBuilder sb, ImageHandler handler){
        int len = sb.length();
        String tag = el.nodeName();
        String style = el.attr("style");

        if(tag.equals("a")){
            // The href is passed through Toolkit.linksReplace before it becomes the URLSpan
            // target.
            String href = Toolkit.linksReplace(el.attr("href"));
            sb.setSpan(new URLSpan(href), 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else
        if(tag.equals("b") || tag.equals("strong")){
            sb.setSpan(new StyleSpan(Typeface.BOLD), 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else
        if(tag.equals("i") || tag.equals("em")){
            sb.setSpan(new StyleSpan(Typeface.ITALIC), 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else
        if(tag.equals("u")){
            sb.setSpan(new UnderlineSpan(), 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else
        if(tag.equals("s")){
            sb.setSpan(new StrikethroughSpan(), 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else
        if(tag.equals("font") && el.hasAttr("color")){
            sb.setSpan(new ForegroundColorSpan(processColor(el.attr("color"))), 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if(!TextUtils.isEmpty(style)){
            // Example: "color: red; background-color:#fff" splits into two items. split(";") drops
            // trailing empty pieces, so a trailing ';' adds nothing.
            String[] items = el.attr("style").split(";");
            if(items.length>0){
                Map<String, String> styles = new HashMap<>();
                for(String item: items){
                    // Keys and values are stored trimmed, so spacing around ':' and ';' is
                    // ignored. A later duplicate key overwrites an earlier one.
                    String[] data = item.split(":", 2);
                    // Items without ':' or with an empty value are skipped. A limit of 2 keeps
                    // values that contain ':' whole. A whitespace-only value is stored as "",
                    // which processColor turns into opaque black.
                    if(data.length == 2 && !TextUtils.isEmpty(data[1])){
                        styles.put(data[0].trim(), data[1].trim());
                    }
                }

                if(styles.containsKey("color")){
                    sb.setSpan(new ForegroundColorSpan(processColor(styles.get("color"))), 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if(styles.containsKey("background-color")){
                    // Uses Jsoup's isBlock, not the helper, so a code element here gets the inline
                    // BackgroundColorSpan.
                    if(el.isBlock()){
                        sb.setSpan(new ParagraphBackgroundSpan(processColor(styles.get("background-color"))), 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }else{
                        sb.setSpan(new BackgroundColorSpan(processColor(styles.get("background-color"))), 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }

        // spo_text elements are excluded because they are only shown inside the spoiler dialog.
        // Two spaces go after the quoted text, outside the span, and a newline closes it. The span
        // gets an opaque grey colour.
        if(el.hasClass("quote") && !el.hasClass("spo_text")){
            sb.append("  ");
            sb.setSpan(new SpacesQuoteSpan(0xFF999999), 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append("\n");
        }

        // The title comes from the first spo_desc descendant and falls back to the spoiler string
        // resource. The content is the first spo_text descendant, converted recursively. An
        // exception in either lookup is swallowed and leaves the default.
        if(el.hasClass("spo_all")){
            String title = SpacesApp.getInstance().getString(R.string.spoiler);
            try{
                Elements elements = el.getElementsByClass("spo_desc");
                if(!elements.isEmpty()){
                    title = elements.get(0).text().trim();
                }
            }catch(Exception e){

            }
            CharSequence spoilerContent = "";
            try{
                Elements elements = el.getElementsByClass("spo_text");
                if(!elements.isEmpty()){
                    spoilerContent = toSpannable(elements.get(0), handler);
                }
            }catch(Exception e){

            }
            // The spoiler collapses to its title; tapping it shows the content in a dialog
            sb.clear();
            // clear() throws away all the text and spans built for the children, so the spoiler
            // shows only its title.
            sb.append(title);
            // len is taken again because the builder now holds only the title.
            len = sb.length();
            final CharSequence finalSpoilerContent = spoilerContent;
            final String finalTitle = title;
            sb.setSpan(new ClickableSpan(){
                @Override
                public void onClick(View widget) {
                    // When getCurrentActivity returns null, the tap does nothing.
                    AppCompatActivity a = SpacesApp.getInstance().getCurrentActivity();
                    if(a!=null){
                        TextView textView = new AnimatedTextView(a);
                        textView.setText(finalSpoilerContent);
                        // Lets links inside the spoiler content be tapped in the dialog.
                        textView.setMovementMethod(LinkMovementMethod.getInstance());
                        FrameLayout fl = new FrameLayout(a);
                        FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        // LayoutParams margins are in raw pixels, so the spacing does not scale
                        // with density.
                        llp.setMargins(32, 32, 32, 32);
                        llp.gravity = Gravity.CENTER;
                        fl.addView(textView,llp);

                        new AlertDialog.Builder(a)
                                .setView(fl)
                                .setTitle(finalTitle)
                                .create()
                                .show();
                    }
                }
            }, 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        }
    }

    /**
     * Returns an ARGB int and defaults to opaque black. "#ff0000" parses to 0xFF0000, which has no
     * alpha bits, so it becomes 0xFFFF0000. "#7fff0000" already has alpha and is kept as
     * 0x7FFF0000. If parseInt throws, code stays 0 and the result is 0xFF000000.
     */
    private int processColor(String color){
        int result = 0xFF000000;
        // The first character is dropped only when it is the '#' prefix.
        String clean = color.startsWith("#") ? color.substring(1) : color;
        // Only '#'-prefixed hex values take this path; anything else is looked up by name.
        if(color.startsWith("#") && clean.matches("[0-9a-fA-F]+")){
            int code = 0x000000;
            try{
                code = Integer.parseInt(clean, 16);
            }catch(Exception e){

            }
            // Values without an alpha component are made opaque
            if((code & 0xFF000000)==0){
                result = 0xFF000000 | code;
            }else{
                result = code;
            }
            return result;
        }else{
            // Looks up the raw string, including "#" alone, whose cleaned form fails the hex
            // check. Unknown names keep the opaque black default.
            Integer code = COLORS.get(color);
            if(code!=null){
                result = code;
            }
        }
        return result;
    }

    /**
     * Entry point. The tree is parsed only once, in the constructor, but each call rebuilds every
     * span and asks the handler for every image again.
     */
    public CharSequence getSpannable(ImageHandler handler){
        return toSpannable(mDocument, handler);
    }

}
