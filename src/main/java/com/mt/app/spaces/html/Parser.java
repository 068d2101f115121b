/*
 * Wraps a native HTML parser, loaded from the gumbo library, behind a Java tree that is built
 * lazily. A Parser hands the HTML text to native code as a string handle and parses it into a
 * second handle. getRoot wraps the root node, and createElement picks a wrapper class from each
 * node's type. Each ParentElement builds wrappers for its children only when they are first asked
 * for. Every wrapper keeps its native node handle and its owning Parser, whose string handle
 * toString needs. Wrappers cache the strings and child arrays they fetch, and close releases the
 * parse handle.
 */
package com.mt.app.spaces.html;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class Parser {

    static {
        // The static block runs once, when the class is first initialised, so the native methods
        // below are bound before any constructor or static helper runs. If the library cannot be
        // loaded, class initialisation fails.
        System.loadLibrary("gumbo");
    }

    /**
     * Tag codes that isBlock treats as block-level. The set holds Short objects, so a lookup must
     * pass a short, as getTag returns. An int argument would box to Integer and never match.
     */
    private static final HashSet<Short> BLOCK_TAGS = new HashSet<>(Arrays.asList(
            Parser.TAG.HTML,
            Parser.TAG.HEAD,
            Parser.TAG.BODY,
            Parser.TAG.FRAMESET,
            Parser.TAG.SCRIPT,
            Parser.TAG.NOSCRIPT,
            Parser.TAG.STYLE,
            Parser.TAG.META,
            Parser.TAG.LINK,
            Parser.TAG.TITLE,
            Parser.TAG.FRAME,
            Parser.TAG.NOFRAMES,
            Parser.TAG.SECTION,
            Parser.TAG.NAV,
            Parser.TAG.ASIDE,
            Parser.TAG.HGROUP,
            Parser.TAG.HEADER,
            Parser.TAG.FOOTER,
            Parser.TAG.P,
            Parser.TAG.H1,
            Parser.TAG.H2,
            Parser.TAG.H3,
            Parser.TAG.H4,
            Parser.TAG.H5,
            Parser.TAG.H6,
            Parser.TAG.UL,
            Parser.TAG.OL,
            Parser.TAG.PRE,
            Parser.TAG.DIV,
            Parser.TAG.BLOCKQUOTE,
            Parser.TAG.HR,
            Parser.TAG.ADDRESS,
            Parser.TAG.FIGURE,
            Parser.TAG.FIGCAPTION,
            Parser.TAG.FORM,
            Parser.TAG.FIELDSET,
            Parser.TAG.INS,
            Parser.TAG.DEL,
            Parser.TAG.S,
            Parser.TAG.DL,
            Parser.TAG.DT,
            Parser.TAG.DD,
            Parser.TAG.LI,
            Parser.TAG.TABLE,
            Parser.TAG.CAPTION,
            Parser.TAG.THEAD,
            Parser.TAG.TFOOT,
            Parser.TAG.TBODY,
            Parser.TAG.COLGROUP,
            Parser.TAG.COL,
            Parser.TAG.TR,
            Parser.TAG.TH,
            Parser.TAG.TD,
            Parser.TAG.VIDEO,
            Parser.TAG.AUDIO,
            Parser.TAG.CANVAS,
            Parser.TAG.DETAILS,
            Parser.TAG.MENU,
            Parser.TAG.PLAINTEXT,
            Parser.TAG.TEMPLATE,
            Parser.TAG.ARTICLE,
            Parser.TAG.MAIN,
            Parser.TAG.SVG,
            Parser.TAG.MATH,
            Parser.TAG.CODE
    ));

    public interface NAMESPACE {
        byte NONE = 1;
        byte XLINK = 2;
        byte XML = 3;
        byte XMLNS = 4;
    }

    /**
     * Node kinds as reported by nGetNodeType. createElement maps each of these seven codes to one
     * wrapper subclass.
     */
    public interface NODE_TYPE {
        byte DOCUMENT = 1;
        byte ELEMENT = 2;
        byte TEXT = 3;
        byte CDATA = 4;
        byte COMMENT = 5;
        byte WHITESPACE = 6;
        byte TEMPLATE = 7;
    }

    /**
     * Numeric tag codes compared by value with what getTag returns. They only mean something if
     * they follow the same numbering that the native side reports.
     */
    public interface TAG {
        short HTML = 1;
        short HEAD = 2;
        short TITLE = 3;
        short BASE = 4;
        short LINK = 5;
        short META = 6;
        short STYLE = 7;
        short SCRIPT = 8;
        short NOSCRIPT = 9;
        short TEMPLATE = 10;
        short BODY = 11;
        short ARTICLE = 12;
        short SECTION = 13;
        short NAV = 14;
        short ASIDE = 15;
        short H1 = 16;
        short H2 = 17;
        short H3 = 18;
        short H4 = 19;
        short H5 = 20;
        short H6 = 21;
        short HGROUP = 22;
        short HEADER = 23;
        short FOOTER = 24;
        short ADDRESS = 25;
        short P = 26;
        short HR = 27;
        short PRE = 28;
        short BLOCKQUOTE = 29;
        short OL = 30;
        short UL = 31;
        short LI = 32;
        short DL = 33;
        short DT = 34;
        short DD = 35;
        short FIGURE = 36;
        short FIGCAPTION = 37;
        short MAIN = 38;
        short DIV = 39;
        short A = 40;
        short EM = 41;
        short STRONG = 42;
        short SMALL = 43;
        short S = 44;
        short CITE = 45;
        short Q = 46;
        short DFN = 47;
        short ABBR = 48;
        short DATA = 49;
        short TIME = 50;
        short CODE = 51;
        short VAR = 52;
        short SAMP = 53;
        short KBD = 54;
        short SUB = 55;
        short SUP = 56;
        short I = 57;
        short B = 58;
        short U = 59;
        short MARK = 60;
        short RUBY = 61;
        short RT = 62;
        short RP = 63;
        short BDI = 64;
        short BDO = 65;
        short SPAN = 66;
        short BR = 67;
        short WBR = 68;
        short INS = 69;
        short DEL = 70;
        short IMAGE = 71;
        short IMG = 72;
        short IFRAME = 73;
        short EMBED = 74;
        short OBJECT = 75;
        short PARAM = 76;
        short VIDEO = 77;
        short AUDIO = 78;
        short SOURCE = 79;
        short TRACK = 80;
        short CANVAS = 81;
        short MAP = 82;
        short AREA = 83;
        short MATH = 84;
        short MI = 85;
        short MO = 86;
        short MN = 87;
        short MS = 88;
        short MTEXT = 89;
        short MGLYPH = 90;
        short MALIGNMARK = 91;
        short ANNOTATION_XML = 92;
        short SVG = 93;
        short FOREIGNOBJECT = 94;
        short DESC = 95;
        short TABLE = 96;
        short CAPTION = 97;
        short COLGROUP = 98;
        short COL = 99;
        short TBODY = 100;
        short THEAD = 101;
        short TFOOT = 102;
        short TR = 103;
        short TD = 104;
        short TH = 105;
        short FORM = 106;
        short FIELDSET = 107;
        short LEGEND = 108;
        short LABEL = 109;
        short INPUT = 110;
        short BUTTON = 111;
        short SELECT = 112;
        short DATALIST = 113;
        short OPTGROUP = 114;
        short OPTION = 115;
        short TEXTAREA = 116;
        short KEYGEN = 117;
        short OUTPUT = 118;
        short PROGRESS = 119;
        short METER = 120;
        short DETAILS = 121;
        short SUMMARY = 122;
        short MENU = 123;
        short MENUITEM = 124;
        short APPLET = 125;
        short ACRONYM = 126;
        short BGSOUND = 127;
        short DIR = 128;
        short FRAME = 129;
        short FRAMESET = 130;
        short NOFRAMES = 131;
        short ISINDEX = 132;
        short LISTING = 133;
        short XMP = 134;
        short NEXTID = 135;
        short NOEMBED = 136;
        short PLAINTEXT = 137;
        short RB = 138;
        short STRIKE = 139;
        short BASEFONT = 140;
        short BIG = 141;
        short BLINK = 142;
        short CENTER = 143;
        short FONT = 144;
        short MARQUEE = 145;
        short MULTICOL = 146;
        short NOBR = 147;
        short SPACER = 148;
        short TT = 149;
        short RTC = 150;
    }

    /**
     * Native handle of the loaded input string. Every element's toString passes it back to native
     * code together with the node handle.
     */
    private long mStringHandler;
    /**
     * Native handle of the parse result. It is zero after close.
     */
    private long mHandler;

    /**
     * The order matters: nLoad parses from the string handle rather than from the Java String, so
     * the string must be loaded first.
     */
    public Parser(String html) {
        mStringHandler = nLoadString(html);
        mHandler = nLoad(mStringHandler);
    }

    /**
     * Builds a fresh wrapper on every call and gives it no parent. The class of the result depends
     * on the type the native root reports, for example DocumentElement for code 1.
     */
    public Element getRoot() {
        long handler = nGetRoot(mHandler);
        return createElement(this, handler, nGetNodeType(handler), null);
    }

    /**
     * Maps a node-type code to its wrapper class, for example 3 to TextElement and 2 to
     * TagElement. Any code not listed falls through and returns null, so callers and child arrays
     * can receive null.
     */
    public static Element createElement(Parser parser, long handler, int type, ParentElement parent) {
        Element element = null;
        switch (type) {
            case NODE_TYPE.DOCUMENT:
                element = new DocumentElement(parser, handler, parent);
                break;
            case NODE_TYPE.TEXT:
                element = new TextElement(parser, handler, parent);
                break;
            case NODE_TYPE.TEMPLATE:
                element = new TemplateElement(parser, handler, parent);
                break;
            case NODE_TYPE.WHITESPACE:
                element = new WhitespaceElement(parser, handler, parent);
                break;
            case NODE_TYPE.COMMENT:
                element = new CommentElement(parser, handler, parent);
                break;
            case NODE_TYPE.CDATA:
                element = new CDataElement(parser, handler, parent);
                break;
            case NODE_TYPE.ELEMENT:
                element = new TagElement(parser, handler, parent);
                break;
        }
        return element;
    }

    /**
     * The zero check means a second close does not call nDestroy again.
     */
    public void close() {
        if (mHandler != 0) {
            nDestroy(mHandler);
            mHandler = 0;
        }
    }

    /**
     * Base wrapper around one native node. mType records the kind given at construction, while
     * getNodeType asks native code again on every call.
     */
    public static abstract class Element {
        Parser mParser;
        long mHandler;
        int mType;
        private String mText;
        private ParentElement mParentElement;

        Element(Parser parser, long handler, int type, ParentElement parentElement) {
            mParser = parser;
            mHandler = handler;
            mType = type;
            mParentElement = parentElement;
        }

        public int getNodeType() {
            return nGetNodeType(mHandler);
        }

        public ParentElement getParent() {
            return mParentElement;
        }

        /**
         * Fetches the node text from native code on the first call and caches it. A null result is
         * not cached, so it is fetched again on the next call.
         */
        public String getText() {
            if (mText == null) {
                mText = nGetNodeText(mHandler);
            }
            return mText;
        }

        @Override
        public String toString() {
            // Also needs the owning parser's string handle, so it reads that handle through
            // mParser.
            return nToString(mParser.mStringHandler, mHandler);
        }
    }

    /**
     * Base for nodes that can have children. Subclasses supply the native child handle list and
     * pass it to the builders below.
     */
    public static abstract class ParentElement extends Element {
        ParentElement(Parser parser, long handler, int type, ParentElement parentElement) {
            super(parser, handler, type, parentElement);
        }

        /**
         * Makes one wrapper per handle, in the same order, each with this element as its parent.
         * The type of each child decides its class through createElement.
         */
        protected Element[] createElements(long[] childrenHandlers) {
            Element[] children = new Element[childrenHandlers.length];
            int i = 0;
            for (long childHandler : childrenHandlers) {
                byte type = nGetNodeType(childHandler);
                children[i++] = Parser.createElement(mParser, childHandler, type, this);
            }
            return children;
        }

        /**
         * Only handles whose type is ELEMENT are wrapped, and they keep their relative order.
         * Handles of other kinds are skipped, although the array is still sized to the input
         * length.
         */
        protected TagElement[] createTagElements(long[] childrenHandlers) {
            TagElement[] children = new TagElement[childrenHandlers.length];
            int i = 0;
            for (long childHandler : childrenHandlers) {
                byte type = nGetNodeType(childHandler);
                switch (type) {
                    case NODE_TYPE.ELEMENT:
                        children[i] = (TagElement) Parser.createElement(mParser, childHandler, type, this);
                        ++i;
                        break;
                }
            }
            return children;
        }

        public abstract Element[] getChildren();

        public abstract boolean isEmpty();
    }

    /**
     * Base for leaf kinds whose content comes from nGetText instead of nGetNodeText. It keeps its
     * own cache field because the parent's field is private.
     */
    public static abstract class AbstractTextElement extends Element {
        private String mText;

        AbstractTextElement(Parser parser, long handler, int type, ParentElement parentElement) {
            super(parser, handler, type, parentElement);
        }

        @Override
        public String getText() {
            // Uses the same caching rule as the base getter: a null result is fetched again on the
            // next call.
            if (mText == null) {
                mText = nGetText(mHandler);
            }
            return mText;
        }
    }

    public static class TemplateElement extends AbstractTextElement {
        TemplateElement(Parser parser, long handler, ParentElement parentElement) {
            super(parser, handler, NODE_TYPE.TEMPLATE, parentElement);
        }
    }

    public static class WhitespaceElement extends AbstractTextElement {
        WhitespaceElement(Parser parser, long handler, ParentElement parentElement) {
            super(parser, handler, NODE_TYPE.WHITESPACE, parentElement);
        }
    }

    public static class CommentElement extends AbstractTextElement {
        CommentElement(Parser parser, long handler, ParentElement parentElement) {
            super(parser, handler, NODE_TYPE.COMMENT, parentElement);
        }
    }

    public static class CDataElement extends AbstractTextElement {
        CDataElement(Parser parser, long handler, ParentElement parentElement) {
            super(parser, handler, NODE_TYPE.CDATA, parentElement);
        }
    }

    public static class TextElement extends AbstractTextElement {
        TextElement(Parser parser, long handler, ParentElement parentElement) {
            super(parser, handler, NODE_TYPE.TEXT, parentElement);
        }
    }

    /**
     * Wrapper for an element node. Its tag name, attribute array, attribute map, children and
     * class set are each built on first use and then reused for the life of this object.
     */
    public static class TagElement extends ParentElement {
        private String mTagName;
        private Attribute[] mAttributes;
        private HashMap<String, String> mAttributesMap;
        private Element[] mChildren;
        private Set<String> mClasses;

        TagElement(Parser parser, long handler, ParentElement parentElement) {
            super(parser, handler, NODE_TYPE.ELEMENT, parentElement);
        }

        public String getTagName() {
            if (mTagName == null) {
                mTagName = nGetTagName(mHandler);
            }
            return mTagName;
        }

        /**
         * Not cached, so every call goes to native code. isBlock relies on this returning a short.
         */
        public short getTag() {
            return nGetTag(mHandler);
        }

        @Override
        public Element[] getChildren() {
            // Children cover every node kind, including text, comments and whitespace, not only
            // tags.
            if (mChildren == null) {
                mChildren = createElements(nGetTagChildren(mHandler));
            }
            return mChildren;
        }

        /**
         * Wraps each native attribute handle without reading its name or value yet. Later calls
         * return the same array instance.
         */
        public Attribute[] getAttributes() {
            if (mAttributes == null) {
                long[] attributesHandlers = nGetAttributes(mHandler);
                mAttributes = new Attribute[attributesHandlers.length];
                int i = 0;
                for (long attributeHandler : attributesHandlers) {
                    mAttributes[i++] = new Attribute(attributeHandler);
                }
            }
            return mAttributes;
        }

        /**
         * Returns null both when the attribute is absent and when its stored value is null.
         */
        public String attr(String name) {
            if (mAttributesMap == null) {
                createAttributesMap();
            }
            return mAttributesMap.get(name);
        }

        public boolean hasAttr(String name) {
            if (mAttributesMap == null) {
                createAttributesMap();
            }
            // True only when the map holds a non-null value for the name.
            return mAttributesMap.get(name) != null;
        }

        /**
         * Built from getAttributes, so the attribute wrappers are made once and shared. When two
         * attributes share a name, the one put last wins, because HashMap.put replaces the earlier
         * value.
         */
        private void createAttributesMap() {
            mAttributesMap = new HashMap<>();
            for(Attribute attribute : getAttributes()) {
                mAttributesMap.put(attribute.getName(), attribute.getValue());
            }
        }

        @Override
        public boolean isEmpty() {
            // Builds the child array if needed just to count it, so whitespace or comment nodes
            // alone make the element non-empty.
            return getChildren().length == 0;
        }

        /**
         * Splits the class attribute on runs of whitespace and caches the result as a set. For
         * example, class="btn  active btn" gives {"btn", "active"}, and a missing class attribute
         * gives an empty set.
         */
        public Set<String> getClasses() {
            if (mClasses == null) {
                mClasses = new HashSet<>();
                String classNames = attr("class");
                if (classNames != null) {
                    for(String className : classNames.split("\\s+")) {
                        mClasses.add(className);
                    }
                }
            }
            return mClasses;
        }

        public boolean hasClass(String className) {
            // Asks native code directly on every call and never consults the getClasses set.
            return nHasClass(mHandler, className);
        }

        /**
         * For example, a DIV has code 39, which is in BLOCK_TAGS, so this returns true. A SPAN has
         * code 66, which is not, so it returns false.
         */
        public boolean isBlock() { return BLOCK_TAGS.contains(getTag()); }

        /**
         * A null or empty name returns an empty array without a native call. Otherwise each
         * matching handle is wrapped with this element as its parent.
         */
        public TagElement[] getElementsByClass(String className) {
            if (TextUtils.isEmpty(className)) {
                return new TagElement[0];
            }
            return createTagElements(nGetTagChildrenByClass(mHandler, className));
        }

        /**
         * Reads one attribute's name and value lazily from its native handle. It holds no link
         * back to its element or to the Parser.
         */
        public static class Attribute {

            private long mHandler;
            private String mName;
            private String mValue;

            public Attribute(long handler) {
                mHandler = handler;
            }

            public String getName() {
                if (mName == null) {
                    // Cached after the first non-null result, the same as getValue below.
                    mName = nGetAttributeName(mHandler);
                }
                return mName;
            }

            public String getValue() {
                if (mValue == null) {
                    mValue = nGetAttributeValue(mHandler);
                }
                return mValue;
            }

            public long getNamespace() {
                // Not cached, so each call asks native code.
                return nGetAttributeNamespace(mHandler);
            }

            @Override
            public String toString() {
                // For example, name href with value /x gives href=/x. The value is neither quoted
                // nor escaped.
                return getName() + "=" + getValue();
            }
        }
    }

    /**
     * Wrapper for the document node. The doctype strings and the children are fetched once and
     * cached, and a null result is fetched again, as in the other getters.
     */
    public static class DocumentElement extends ParentElement {

        private String mDocumentName;
        private String mPublicIdentifier;
        private String mSystemIdentifier;
        private Element[] mChildren;

        DocumentElement(Parser parser, long handler, ParentElement parentElement) {
            super(parser, handler, NODE_TYPE.DOCUMENT, parentElement);
        }

        public boolean hasDoctype() {
            // Not cached, so every call asks native code.
            return nHasDoctype(mHandler);
        }

        public String getDocumentName() {
            if (mDocumentName == null) {
                mDocumentName = nGetDocumentName(mHandler);
            }
            return mDocumentName;
        }

        public String getPublicIdentifier() {
            if (mPublicIdentifier == null) {
                mPublicIdentifier = nGetPublicIdentifier(mHandler);
            }
            return mPublicIdentifier;
        }

        public String getSystemIdentifier() {
            if (mSystemIdentifier == null) {
                mSystemIdentifier = nGetSystemIdentifier(mHandler);
            }
            return mSystemIdentifier;
        }

        @Override
        public Element[] getChildren() {
            if (mChildren == null) {
                // Uses the document-specific native child list rather than the one for tags.
                mChildren = createElements(nGetDocChildren(mHandler));
            }
            return mChildren;
        }

        @Override
        public boolean isEmpty() {
            return getChildren().length == 0;
        }
    }

    /**
     * Native bridge. Handles are opaque long values produced by native code and passed back to it
     * unchanged.
     */
    private native static long nLoadString(String text);
    private native static long nLoad(long stringHandler);

    private native static String nDestroy(long handler);

    private native static long nGetRoot(long handler);
    private native static String nGetDocumentName(long documentHandler);
    private native static String nGetPublicIdentifier(long documentHandler);
    private native static String nGetSystemIdentifier(long documentHandler);
    private native static long[] nGetDocChildren(long documentHandler);
    private native static boolean nHasDoctype(long documentHandler);

    private native static String nGetTagName(long tagHandler);
    private native static short nGetTag(long tagHandler);
    private native static long[] nGetTagChildren(long tagHandler);
    private native static boolean nHasClass(long tagHandler, String className);
    private native static long[] nGetTagChildrenByClass(long tagHandler, String className);

    /**
     * Returns the node-kind code used by every wrapper and by the child builders.
     */
    private native static byte nGetNodeType(long handler);
    private native static String nGetText(long textHandler);
    private native static String nGetNodeText(long handler);

    private native static long nGetAttributeNamespace(long attributeHandler);
    private native static String nGetAttributeName(long attributeHandler);
    private native static String nGetAttributeValue(long attributeHandler);

    /**
     * Public static text helpers that take and return plain strings. They need no Parser instance
     * or handle.
     */
    public native static String nBreaksToSpaces(String text);
    public native static String nClearSpaces(String text);

    private native static long[] nGetAttributes(long handler);
    /**
     * Takes the string handle as well as the node handle, unlike the other node queries.
     */
    private native static String nToString(long stringHandler, long handler);
}
