// Stand-in for Google Messages' bundled preference XML inflater (the app is not on these
// machines; its own classes carry obfuscated names): it inflates a preference XML into the given
// group, or into a new screen of the given manager, creating each tag's class by its name or
// under the given packages.
package com.google.android.apps.messaging.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.InflateException;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import org.xmlpull.v1.XmlPullParser;

public final class PreferenceXml {
    private PreferenceXml() {
    }

    public static Preference f(XmlPullParser parser, PreferenceGroup root, Context context, Object[] args,
            PreferenceManager manager, String[] packages) {
        try {
            int type;
            while ((type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
                // Skips to the root tag.
            }
            if (type != XmlPullParser.START_TAG) {
                throw new InflateException(parser.getPositionDescription() + ": No start tag found!");
            }
            PreferenceGroup group = root != null ? root : manager.createPreferenceScreen(context);
            args[0] = context;
            args[1] = Xml.asAttributeSet(parser);
            inflateChildren(parser, group, args, packages);
            return group;
        } catch (InflateException e) {
            throw e;
        } catch (Exception e) {
            throw new InflateException(parser.getPositionDescription() + ": " + e, e);
        }
    }

    private static void inflateChildren(XmlPullParser parser, PreferenceGroup parent, Object[] args, String[] packages)
            throws Exception {
        int depth = parser.getDepth();
        int type;
        while (((type = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth)
                && type != XmlPullParser.END_DOCUMENT) {
            if (type != XmlPullParser.START_TAG) continue;
            Preference item = create(parser.getName(), args, packages);
            parent.addPreference(item);
            if (item instanceof PreferenceGroup) inflateChildren(parser, (PreferenceGroup) item, args, packages);
        }
    }

    private static Preference create(String name, Object[] args, String[] packages) throws Exception {
        ClassNotFoundException missing = null;
        for (String prefix : name.contains(".") ? new String[] {""} : packages) {
            try {
                return (Preference) Class.forName(prefix + name).getConstructor(Context.class, AttributeSet.class)
                        .newInstance(args);
            } catch (ClassNotFoundException e) {
                missing = e;
            }
        }
        throw missing;
    }
}
