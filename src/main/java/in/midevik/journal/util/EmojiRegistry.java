/*
 * A fixed, ordered registry of 30 EmojiEntry objects, each pairing a drawable resource id with a
 * string name, plus three linear lookups over it. A name maps to its resource id through
 * getEmojiResId, a list position maps to a name through getEmojiName, and a name maps back to its
 * position through indexOfEmoji. Names are compared with exact, case-sensitive equals. Positions
 * are plain list indices, so reordering or inserting entries changes which name a stored position
 * resolves to.
 */
package in.midevik.journal.util;

import java.util.ArrayList;

import in.midevik.journal.adapter.a.EmojiEntry;

public class EmojiRegistry {
    /**
     * Double-brace initialisation creates an anonymous ArrayList subclass filled in declaration
     * order. The field is public, static and mutable, so any caller's add or remove is seen by
     * every lookup.
     */
    public static ArrayList<EmojiEntry> emojis = new ArrayList<EmojiEntry>() {{
        add(new EmojiEntry(2131230975, "sm_1_u1F600"));
        add(new EmojiEntry(2131230986, "sm_2_u1F60A"));
        add(new EmojiEntry(2131230988, "sm_3_u1F605"));
        add(new EmojiEntry(2131230989, "sm_4_u1F606"));
        add(new EmojiEntry(2131230990, "sm_5_u1F602"));
        add(new EmojiEntry(2131230991, "sm_6_u1F643"));
        add(new EmojiEntry(2131230992, "sm_7_u1F60B"));
        add(new EmojiEntry(2131230993, "sm_8_u1F61C"));
        add(new EmojiEntry(2131230994, "sm_9_u1F61A"));
        add(new EmojiEntry(2131230965, "sm_10_u1F60D"));
        add(new EmojiEntry(2131230966, "sm_11_u1F607"));
        add(new EmojiEntry(2131230967, "sm_12_u1F60E"));
        add(new EmojiEntry(2131230968, "sm_13_u1F911"));
        add(new EmojiEntry(2131230969, "sm_14_u1F929"));
        add(new EmojiEntry(2131230970, "sm_15_u1F92F"));
        add(new EmojiEntry(2131230971, "sm_16_u1F615"));
        add(new EmojiEntry(2131230972, "sm_17_u2639"));
        add(new EmojiEntry(2131230973, "sm_18_u1F610"));
        add(new EmojiEntry(2131230974, "sm_19_u1F612"));
        add(new EmojiEntry(2131230976, "sm_20_u1F629"));
        add(new EmojiEntry(2131230977, "sm_21_u_1F614"));
        add(new EmojiEntry(2131230978, "sm_22_u1F622"));
        add(new EmojiEntry(2131230979, "sm_23_u1F62D"));
        add(new EmojiEntry(2131230980, "sm_24_u1F912"));
        add(new EmojiEntry(2131230981, "sm_25_u1F635"));
        add(new EmojiEntry(2131230982, "sm_26_u1F62F"));
        add(new EmojiEntry(2131230983, "sm_27_u1F633"));
        add(new EmojiEntry(2131230984, "sm_28_u1F631"));
        add(new EmojiEntry(2131230985, "sm_29_u1F634"));
        add(new EmojiEntry(2131230987, "sm_30_u1F621"));
    }};

    /**
     * Scans from the front and returns the first entry whose name matches. An unknown name, or
     * null (equals(null) is false), falls through to the default.
     */
    public static int getEmojiResId(String resourceName) {
        for (EmojiEntry emojiEntry : emojis) {
            if (emojiEntry.getName().equals(resourceName)) return emojiEntry.getResId();
        }
        // This default is the same id as the entry named "sm_6_u1F643" at index 5.
        return 2131230991;
    }

    /**
     * A negative or out-of-range pos makes get throw; the exception is caught and "" is returned.
     * For example, pos 30 gives "".
     */
    public static String getEmojiName(int pos) {
        String emojiName = "";
        try {
            emojiName = emojis.get(pos).getName();
        } catch (Exception e) {
        }
        return emojiName;
    }

    /**
     * Returns the index of the first name match, or -1 if none matches. For example, "sm_1_u1F600"
     * gives 0 and "sm_30_u1F621" gives 29.
     */
    public static int indexOfEmoji(String resourceName) {
        int index = 0;
        for (EmojiEntry emojiEntry : emojis) {
            if (emojiEntry.getName().equals(resourceName)) return index;
            index++;
        }
        return -1;
    }
}
