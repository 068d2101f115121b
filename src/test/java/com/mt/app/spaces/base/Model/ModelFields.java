/*
 * Builds server-shaped JSON for the model tests and compares two model graphs by reflection.
 * message() and contact() splice their numbers into JSON text with unquoted keys and single-quoted
 * strings, which org.json's lenient parser accepts. assertSameFields walks each @ModelField up the
 * model's class chain and recurses into nested models and lists. An identity map from expected to
 * actual models forces shared and cyclic references to be mirrored on the actual side.
 */
package com.mt.app.spaces.base.Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/** Server-shaped JSON for the model tests, and a field-by-field comparison of models. */
public final class ModelFields {
    private ModelFields() {
    }

    /**
     * Six attachments, each with its own id; the first carries both dirId and dir_id, and the
     * video entry lists two resolutions.
     */
    static final String ATTACHES = "{attaches:["
            + "{id:4001,nid:4001,dirId:3001,dir_id:3001,type:7,ratio:1.5,link:'http://spaces.example/files/view/4001/',name:'kot.jpg',"
            + " fullLink:'http://spaces.example/f/4001/kot.jpg',thumbLink:'http://spaces.example/p/4001.128.128.jpg?t=1',"
            + " preview:{URL:'http://spaces.example/p/4001.128.128.jpg',extType:'jpg'}},"
            + "{id:4004,dirId:3003,type:5,link:'http://spaces.example/files/view/4004/',name:'spisok.txt',icon:'txt'},"
            + "{id:4008,dirId:3003,type:5,link:'http://spaces.example/files/view/4008/',name:'plan.png',icon:'png',"
            + " preview:{URL:'http://spaces.example/p/4008.128.128.jpg'}},"
            + "{id:4003,type:6,link:'http://spaces.example/f/4003/pesnya.mp3',name:'pesnya.mp3',title:'Песня',thumbLink:'t.jpg',"
            + " tinyThumbLink:'tt.jpg',duration:215,album:'Альбом',artist:'Артист',year:2015},"
            + "{id:4005,type:25,ratio:1.78,link:'http://spaces.example/files/view/4005/',name:'progulka.mp4',title:'Прогулка',"
            + " thumbLink:'v.jpg',tinyThumbLink:'tv.jpg',durationValue:95,videoRes:[{converted:true,link:'http://spaces.example/f/4005/360.mp4',res:360},"
            + " {converted:false,link:'http://spaces.example/f/4005/720.mp4',res:720}]},"
            + "{id:4009,type:82,link:'http://video.example/watch?v=x1',name:'clip',video_id:'x1',source_type:2,filename:'clip',"
            + " title:'Клип',thumbLink:'ev.jpg',durationValue:61}]}";

    static final String EXTERNAL = "[{name:'doc.pdf',md5sum:'0123456789abcdef0123456789abcdef',size:'12 КБ',link:'http://mail.example/doc.pdf',"
            + "save_to_files_link:'http://spaces.example/files/save/?md5sum=0123456789abcdef0123456789abcdef&k=1',"
            + "save_to_photos_link:'http://spaces.example/photos/save/',save_to_video_link:'',save_to_music_link:'http://spaces.example/music/save/'}]";

    /** A conversation's page (messages[]) with every attachment kind in the first message. */
    public static JSONObject message(int nid, boolean withAttaches) throws Exception {
        // The varying fields come from nid: for nid 3 the date is 1700000003, favourite is 3 % 2 =
        // 1 and hash is 21.
        JSONObject m = new JSONObject("{nid:" + nid + ",text:'Сообщение " + nid + " :)',subject:'Тема',date:" + (1700000000 + nid)
                + ",received:1,favourite:" + (nid % 2) + ",in_garbage:0,not_read:1,hash:" + (nid * 7) + ",talker:'Vera'}");
        if (withAttaches) {
            m.put("has_attaches", 1).put("attaches_widget", new JSONObject(ATTACHES))
                    .put("external_attaches", new org.json.JSONArray(EXTERNAL)).put("attaches_cnt", new JSONObject("{text:'7 влож.'}"));
        }
        return m;
    }

    /** A contact (contacts[]) whose last message is lastNid. */
    public static JSONObject contact(int nid, String name, int mtime, int lastNid) throws Exception {
        // name goes between single quotes, so it must not contain one; nid sets the ids and avatar
        // link, and mtime fills both updated and mtime.
        return new JSONObject("{nid:" + nid + ",name:'" + name + "',avatar:{previewURL:'http://spaces.example/i/ava/" + nid + ".41.40.png?v=2'},"
                + "user_id:" + nid + ",is_online:1,on_img:'woman_on.gif',off_img:'woman_off.gif',fav_cnt:1,in_cnt:2,out_cnt:1,new_cnt:2,"
                + "_new:false,_outside:false,external:0,updated:" + mtime + ",list:0,last_time:1700000500,sync:false,system:false,"
                + "gender:1,text_addr:'" + name + "',mtime:" + mtime + ",blocked:false,talk:0,"
                + "online_status:{is_online:0,last_time:1700000600},"
                + "can_write_error:{code:2,message:'Пользователь добавил вас в чёрный список.'},"
                + "last_message_widget:{nid:" + lastNid + ",text:'Последнее',date:1700000600,received:1,not_read:1,attaches_cnt:{text:'1 влож.'}}}");
    }

    /**
     * Asserts that two models hold equal @ModelField values, nested models and lists included; a
     * model met again must come back as the copy of the first one met (cycles stay cycles).
     * skip names fields as "Class.mField" (simple class name).
     */
    public static void assertSameFields(Object expected, Object actual, String... skip) throws Exception {
        compare("", expected, actual, new HashSet<>(Arrays.asList(skip)), new IdentityHashMap<>());
    }

    private static void compare(String path, Object a, Object b, Set<String> skip, IdentityHashMap<Object, Object> seen) throws Exception {
        if (a instanceof PJModel) {
            assertNotNull(path, b);
            assertEquals(path, a.getClass(), b.getClass());
            // An expected model seen before must meet the very actual object it was first paired
            // with, which is how shared and cyclic references are checked.
            if (seen.containsKey(a)) {
                assertSame(path, seen.get(a), b);
                return;
            }
            // Recorded before the fields are walked, so a cycle back to this model stops at the
            // check above instead of recursing forever.
            seen.put(a, b);
            // a model that keeps its id in a field of its own leaves BaseModel's unused
            boolean ownId = a.getClass().getMethod("getOuterId").getDeclaringClass() != BaseModel.class;
            // Climbs from the runtime class up to, but not including, PJModel, so fields PJModel
            // itself declares are never compared.
            for (Class<?> c = a.getClass(); c != PJModel.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.isAnnotationPresent(ModelField.class) && !Modifier.isStatic(f.getModifiers())
                            && !skip.contains(c.getSimpleName() + "." + f.getName()) && !(ownId && c == BaseModel.class && f.getName().equals("mId"))) {
                        f.setAccessible(true);
                        // Each field adds "/Class.mField" to the path and each list element adds
                        // "[i]", so a failure names where the models differ.
                        compare(path + "/" + c.getSimpleName() + "." + f.getName(), f.get(a), f.get(b), skip, seen);
                    }
                }
            }
        } else if (a instanceof List) {
            // Sizes are compared first, so the element loop never reads past the end of b.
            assertEquals(path + " size", ((List<?>) a).size(), ((List<?>) b).size());
            for (int i = 0; i < ((List<?>) a).size(); i++) {
                compare(path + "[" + i + "]", ((List<?>) a).get(i), ((List<?>) b).get(i), skip, seen);
            }
        } else if (a instanceof CharSequence) {
            // Text is compared by toString, so a String and another CharSequence with the same
            // characters count as equal; a null actual gives null and fails.
            assertEquals(path, a.toString(), b == null ? null : b.toString());
        } else {
            // Everything else, a null expected included, falls to equals; a null expected passes
            // only when the actual is null too.
            assertEquals(path, a, b);
        }
    }
}
