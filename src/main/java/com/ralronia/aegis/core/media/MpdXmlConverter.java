/*
 * Turns a base64-encoded protobuf MPDTable into DASH MPD XML text and manages .mpd files in the
 * app's private files directory. toXmlString decodes and parses the bytes. buildDocument then
 * creates the MPD root and walks periods, adaptation sets and representations through the private
 * build helpers, and a Transformer prints the result with indentation. Enum fields become
 * attribute values through mapEnumValue and its lookup maps, and millisecond durations through
 * formatDuration. Separately, saveMpd writes the manifest text obtained from a MetaParser to
 * "<contentId>.mpd", and deleteMpdFiles removes every file with that suffix.
 */
package com.ralronia.aegis.core.media;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.common.io.BaseEncoding;
import com.ralronia.Manifest;
import com.ralronia.aegis.core.meta.MetaParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class MpdXmlConverter {
    /**
     * Maps content-type enum names to MPD contentType values; mapEnumValue lowercases any other
     * name.
     */
    private static final Map<String, String> contentTypes = Map.of(
            "AUDIO", "audio",
            "VIDEO", "video",
            "TEXT", "text"
    );

    /**
     * Creates or overwrites the named file in the files directory, and a null text still leaves an
     * empty file. I/O errors are rethrown unchecked.
     */
    public static void writeFile(Context context, String fileName, String text) {
        try {
            File file = new File(context.getFilesDir(), fileName);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                if (text != null) {
                    // getBytes uses the platform default charset.
                    fos.write(text.getBytes());
                }
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Returns a file URI for the written manifest, or null when the parsed metadata yields no DASH
     * manifest text, in which case nothing is written.
     */
    public static Uri saveMpd(Context context, String contentId, String meta) throws com.ralronia.aegis.core.meta.FetchException {
        // The same content ID always maps to the same file name, so saving again replaces the
        // earlier manifest.
        String fileName = contentId + ".mpd";
        MetaParser parser = new MetaParser(meta);
        String mpdString = parser.getDashMpd();
        if (mpdString == null || mpdString.isEmpty()) {
            return null;
        }
        writeFile(context, fileName, mpdString);
        return Uri.fromFile(new File(context.getFilesDir(), fileName));
    }

    /**
     * A null context, or a directory that listFiles cannot read (it returns null), makes this a
     * no-op. Files that cannot be deleted are logged and skipped rather than stopping the loop.
     */
    public static void deleteMpdFiles(Context context) {
        if (context == null) {
            return;
        }
        File folder = context.getFilesDir();
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".mpd"));
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (!file.delete()) {
                Log.w("UtilsMPD", "Failed to delete file: " + file.getName());
            }
        }
    }

    /**
     * Reverses only the text before the first '=' and keeps the rest as it is. For example,
     * "abc==" gives "cba==" and "ab=cd=ef" gives "ba=cd=ef", while input without '=' is reversed
     * whole. A null input throws NullPointerException.
     */
    public static String reverseBeforeEquals(String input) {
        String before, after;
        int equalsIndex = input.indexOf('=');
        if (equalsIndex != -1) {
            before = input.substring(0, equalsIndex);
            // The kept tail starts at the '=' itself, so the separator stays in place.
            String after1 = input.substring(equalsIndex);
            after = after1;
        } else {
            before = input;
            after = "";
        }
        String reversedBefore = new StringBuilder(before).reverse().toString();
        String reverseOut = (reversedBefore + after);
        return reverseOut;
    }

    private static final Map<String, String> presentationTypes = Map.of(
            "STATIC", "static",
            "LIVE", "live"
    );
    /**
     * Logs and returns null instead of throwing when decoding, parsing, building or printing fails
     * with an Exception.
     */
    public static String toXmlString(String base64Data) {
        try {
            byte[] decodedBytes = BaseEncoding.base64().decode(base64Data);
            Manifest.MPDTable mpdTable = Manifest.MPDTable.parseFrom(decodedBytes);
            Document document = buildDocument(mpdTable);

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(javax.xml.transform.OutputKeys.INDENT, "yes");
            // This namespaced key sets a two-space indent on transformers that support it.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            // Keeps the XML declaration at the top of the output.
            transformer.setOutputProperty(javax.xml.transform.OutputKeys.OMIT_XML_DECLARATION, "no");

            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(document), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            Log.e("UtilsMPD", "Error converting JSON to XML", e);
            return null;
        }
    }

    /**
     * Uses name() for an enum and toString() for anything else, then looks up the resulting key.
     * An unlisted key falls back to its lowercase form, so an unmapped FOO_BAR gives "foo_bar". A
     * null input yields null, which callers use to skip the attribute.
     */
    private static String mapEnumValue(Object obj, Map<String, String> mapping) {
        String key;
        if (obj == null) {
            return null;
        }
        if (obj instanceof Enum) {
            Enum<?> enumVal = (Enum<?>) obj;
            key = enumVal.name();
        } else {
            key = obj.toString();
        }
        return mapping.getOrDefault(key, key.toLowerCase(Locale.ROOT));
    }

    // Helper to format millisecond durations into ISO 8601, e.g. "PT1H24M5.5S"
    private static String formatDuration(double durationMs) {
        // Zero and negative inputs both print as zero seconds.
        if (durationMs <= 0) {
            return "PT0S";
        }

        // For example, 90000 ms gives 90 s, which is hours 0, minutes 1 and seconds 30, so
        // "PT1M30S". 3600000 ms gives "PT1H", because zero seconds are dropped when hours or
        // minutes are present.
        double totalSeconds = durationMs / 1000.0;
        long hours = (long)(totalSeconds / 3600);
        long minutes = (long)((totalSeconds % 3600) / 60);
        double seconds = totalSeconds % 60;

        StringBuilder sb = new StringBuilder("PT");
        if (hours > 0) sb.append(hours).append('H');
        if (minutes > 0) sb.append(minutes).append('M');
        // Seconds are written when they are non-zero or when nothing else was written, so 500 ms
        // gives "PT0.5S".
        if (seconds > 0 || (hours == 0 && minutes == 0)) {
            // Values within 1e-9 of a whole number print as an integer. Others go through
            // BigDecimal, which strips trailing zeros and avoids exponent form.
            if (Math.abs(seconds - Math.round(seconds)) < 1e-9) {
                sb.append((long) seconds).append('S');
            } else {
                sb.append(BigDecimal.valueOf(seconds).stripTrailingZeros().toPlainString()).append('S');
            }
        }
        return sb.toString();
    }

    /**
     * Maps protection-mode enum names to the value attribute of ContentProtection.
     */
    private static final Map<String, String> protectionModes = Map.of(
            "CENC", "cenc",
            "CBCS", "cbcs"
    );
    /**
     * Maps protection-scheme enum names to the schemeIdUri URNs written on ContentProtection.
     */
    private static final Map<String, String> schemeIds = Map.of(
            "MP4_PROTECTION", "urn:mpeg:dash:mp4protection:2011",
            "WIDEVINE", "urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed",
            "PLAY_READY", "urn:uuid:1077efec-c0b2-4d02-ace3-3c1e52e2fb4b"
    );

    private static String formatAspectRatio(Manifest.AspectRatio ar) {
        // Width 16 and height 9 give "16:9".
        return ar.getWidth() + ":" + ar.getHeight();
    }


    /**
     * Builds one Representation. id, bandwidth, mimeType and BaseURL are always written, and the
     * other fields only when present. Child elements follow a fixed order: audio channel
     * configurations, then BaseURL, then segment bases, then segment templates.
     */
    private static Element buildRepresentation(Document doc, Manifest.Representation rep) {
        Element representation = doc.createElement("Representation");

        representation.setAttribute("id", String.valueOf(rep.getId()));
        representation.setAttribute("bandwidth", String.valueOf(rep.getBandwidth()));

        if (rep.hasCodecs()) {
            representation.setAttribute("codecs", rep.getCodecs());
        }
        representation.setAttribute("mimeType", rep.getMimeType());

        if (rep.hasAudioSamplingRate()) {
            representation.setAttribute("audioSamplingRate", String.valueOf(rep.getAudioSamplingRate()));
        }

        // AudioChannelConfiguration
        for (Manifest.AudioChannelConfiguration acc : rep.getAudioChannelConfigurationList()) {
            Element accElem = doc.createElement("AudioChannelConfiguration");
            accElem.setAttribute("schemeIdUri", acc.getSchemeIdUri());
            accElem.setAttribute("value", String.valueOf(acc.getValue()));
            representation.appendChild(accElem);
        }

        if (rep.hasWidth()) {
            representation.setAttribute("width", String.valueOf(rep.getWidth()));
        }

        if (rep.hasHeight()) {
            representation.setAttribute("height", String.valueOf(rep.getHeight()));
        }

        if (rep.hasSar()) {
            representation.setAttribute("sar", formatAspectRatio(rep.getSar()));
        }

        // BaseURL
        Element baseUrlElem = doc.createElement("BaseURL");
        // The base URL is stored as bytes and read as UTF-8 with surrounding whitespace trimmed,
        // so an empty value still yields an empty BaseURL element.
        baseUrlElem.setTextContent(rep.getBaseUrl().toStringUtf8().trim());
        representation.appendChild(baseUrlElem);

        // SegmentBase
        for (Manifest.SegmentBase sb : rep.getSegmentBaseList()) {
            representation.appendChild(buildSegmentBase(doc, sb));
        }

        // SegmentTemplate
        for (Manifest.SegmentTemplate st : rep.getSegmentTemplateList()) {
            representation.appendChild(buildSegmentTemplate(doc, st));
        }

        return representation;
    }

    /**
     * Builds one AdaptationSet. Its Role, SupplementalProperty and ContentProtection children come
     * before its Representations, each group in the order of its source list.
     */
    private static Element buildAdaptationSet(Document doc, Manifest.AdaptationSet adaptationSet) {
        Element adaptation = doc.createElement("AdaptationSet");
        adaptation.setAttribute("id", String.valueOf(adaptationSet.getId()));

        // ContentType
        String contentType = mapEnumValue(adaptationSet.getContentType(), contentTypes);
        // mapEnumValue returns null only for a null input, so the attribute is dropped only in
        // that case.
        if (contentType != null) {
            adaptation.setAttribute("contentType", contentType);
        }

        // Optional attributes
        if (adaptationSet.hasLang()) {
            adaptation.setAttribute("lang", adaptationSet.getLang());
        }
        if (adaptationSet.hasWidth()) {
            adaptation.setAttribute("width", String.valueOf(adaptationSet.getWidth()));
        }
        if (adaptationSet.hasHeight()) {
            adaptation.setAttribute("height", String.valueOf(adaptationSet.getHeight()));
        }
        if (adaptationSet.hasFrameRate()) {
            adaptation.setAttribute("frameRate", adaptationSet.getFrameRate());
        }
        if (adaptationSet.hasMaxWidth()) {
            adaptation.setAttribute("maxWidth", String.valueOf(adaptationSet.getMaxWidth()));
        }
        if (adaptationSet.hasMaxHeight()) {
            adaptation.setAttribute("maxHeight", String.valueOf(adaptationSet.getMaxHeight()));
        }
        if (adaptationSet.hasMaxFrameRate()) {
            adaptation.setAttribute("maxFrameRate", adaptationSet.getMaxFrameRate());
        }
        if (adaptationSet.hasPar()) {
            adaptation.setAttribute("par", formatAspectRatio(adaptationSet.getPar()));
        }
        if (adaptationSet.hasSubsegmentStartsWithSAP()) {
            adaptation.setAttribute("subsegmentStartsWithSAP", String.valueOf(adaptationSet.getSubsegmentStartsWithSAP()));
        }
        // Unlike the attributes above, subsegmentAlignment is written unconditionally.
        adaptation.setAttribute("subsegmentAlignment", String.valueOf(adaptationSet.getSubsegmentAlignment()));

        // Roles
        for (Manifest.Role role : adaptationSet.getRoleList()) {
            Element roleElem = doc.createElement("Role");
            roleElem.setAttribute("schemeIdUri", role.getSchemeIdUri());
            roleElem.setAttribute("value", role.getValue());
            adaptation.appendChild(roleElem);
        }

        // SupplementalProperties
        for (Manifest.SupplementalProperty sp : adaptationSet.getSupplementalPropertyList()) {
            Element spElem = doc.createElement("SupplementalProperty");
            spElem.setAttribute("schemeIdUri", sp.getSchemeIdUri());
            spElem.setAttribute("value", sp.getValue());
            adaptation.appendChild(spElem);
        }

        // ContentProtections
        for (Manifest.ContentProtection cp : adaptationSet.getContentProtectionList()) {
            adaptation.appendChild(buildContentProtection(doc, cp));
        }

        // Representations
        for (Manifest.Representation rep : adaptationSet.getRepresentationList()) {
            adaptation.appendChild(buildRepresentation(doc, rep));
        }

        return adaptation;
    }

    /**
     * Builds a ContentProtection element. The value attribute and the key ID appear only when
     * present, and the PSSH becomes a child element.
     */
    private static Element buildContentProtection(Document doc, Manifest.ContentProtection cp) {
        Element contentProtection = doc.createElement("ContentProtection");

        if (cp.hasValue()) {
            String value = mapEnumValue(cp.getValue(), protectionModes);
            if (value != null) contentProtection.setAttribute("value", value);
        }

        String schemeIdUri = mapEnumValue(cp.getSchemeIdUri(), schemeIds);
        if (schemeIdUri != null) {
            contentProtection.setAttribute("schemeIdUri", schemeIdUri);
        }

        if (cp.hasCencDefaultKid()) {
            // The key ID is stored as bytes and written as trimmed UTF-8 text.
            contentProtection.setAttribute("cenc:default_KID", cp.getCencDefaultKid().toStringUtf8().trim());
        }

        if (cp.hasPssh()) {
            // The "cenc:" names are plain qualified names in a document that is not
            // namespace-aware. They bind to a namespace only through the xmlns:cenc attribute that
            // buildDocument puts on the MPD root, so that attribute must stay.
            Element psshElem = doc.createElement("cenc:pssh");
            psshElem.setTextContent(cp.getPssh().toStringUtf8().trim());
            contentProtection.appendChild(psshElem);
        }

        return contentProtection;
    }

    private static Element buildSegmentBase(Document doc, Manifest.SegmentBase sb) {
        Element segmentBase = doc.createElement("SegmentBase");
        // Ranges print as "start-end", so start 812 and end 1423 give "812-1423".
        segmentBase.setAttribute("indexRange", sb.getIndexRangeStart() + "-" + sb.getIndexRangeEnd());
        segmentBase.setAttribute("timescale", String.valueOf(sb.getTimescale()));
        if (sb.hasPresentationTimeOffset()) {
            segmentBase.setAttribute("presentationTimeOffset", String.valueOf(sb.getPresentationTimeOffset()));
        }

        Element init = doc.createElement("Initialization");
        Manifest.Initialization initProto = sb.getInitialization();
        // Initialization is always emitted, with its byte range in the same "start-end" form.
        init.setAttribute("range", initProto.getStart() + "-" + initProto.getEnd());
        segmentBase.appendChild(init);

        return segmentBase;
    }

    private static Element buildSegmentTemplate(Document doc, Manifest.SegmentTemplate st) {
        Element segmentTemplate = doc.createElement("SegmentTemplate");
        segmentTemplate.setAttribute("timescale", String.valueOf(st.getTimescale()));
        segmentTemplate.setAttribute("media", st.getMedia());
        segmentTemplate.setAttribute("initialization", st.getInitialization());

        if (st.hasSegmentTimeline()) {
            Manifest.SegmentTimeline tl = st.getSegmentTimeline();
            Element timeline = doc.createElement("SegmentTimeline");
            // One <S> entry: d is the segment duration and r the number of repeats after it.
            Element entry = doc.createElement("S");
            // With a timescale of 1000, d=4000 and r=9 describe ten segments of four seconds each.
            entry.setAttribute("d", String.valueOf(tl.getDuration()));
            entry.setAttribute("r", String.valueOf(tl.getRepeat()));
            timeline.appendChild(entry);
            segmentTemplate.appendChild(timeline);
        }

        // duration, presentationTimeOffset and indexRangeExact are always written, whether or not
        // the template sets them.
        segmentTemplate.setAttribute("duration", String.valueOf(st.getDuration()));
        segmentTemplate.setAttribute("presentationTimeOffset", String.valueOf(st.getPresentationTimeOffset()));
        segmentTemplate.setAttribute("indexRangeExact", String.valueOf(st.getIndexRangeExact()));

        return segmentTemplate;
    }

    // Main builder: Document from MPDTable
    public static Document buildDocument(Manifest.MPDTable mpdTable) {
        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document doc = docBuilder.newDocument();

            Element mpd = doc.createElement("MPD");
            doc.appendChild(mpd);

            // Each namespace declaration falls back to the standard DASH, XML Schema instance or
            // CENC URN when the table does not carry one.
            String xmlns = mpdTable.hasXmlns() ? mpdTable.getXmlns() : "urn:mpeg:dash:schema:mpd:2011";
            String xmlnsXsi = mpdTable.hasXmlnsXsi() ? mpdTable.getXmlnsXsi() : "http://www.w3.org/2001/XMLSchema-instance";
            String xmlnsCenc = mpdTable.hasXmlnsCenc() ? mpdTable.getXmlnsCenc() : "urn:mpeg:cenc:2013";
            mpd.setAttribute("xmlns", xmlns);
            mpd.setAttribute("xmlns:xsi", xmlnsXsi);
            mpd.setAttribute("xmlns:cenc", xmlnsCenc);

            if (mpdTable.hasXsiSchemaLocation())
                mpd.setAttribute("xsi:schemaLocation", mpdTable.getXsiSchemaLocation());


            String type = mapEnumValue(mpdTable.getType(), presentationTypes);
            if (type != null) mpd.setAttribute("type", type);

            if (mpdTable.hasProfiles()) {
                mpd.setAttribute("profiles", mpdTable.getProfiles());
            }

            // mediaPresentationDuration is always written, so a zero value appears as "PT0S".
            // minBufferTime is written only when present.
            mpd.setAttribute("mediaPresentationDuration", formatDuration(mpdTable.getMediaPresentationDuration()));

            if (mpdTable.hasMinBufferTime()) {
                mpd.setAttribute("minBufferTime", formatDuration(mpdTable.getMinBufferTime()));
            }

            // Periods
            for (Manifest.Period period : mpdTable.getPeriodsList()) {
                // Periods keep the order of the table's list, and each carries its id plus, when
                // set, its duration string exactly as given.
                Element periodElem = doc.createElement("Period");
                periodElem.setAttribute("id", String.valueOf(period.getId()));
                if (period.hasDuration()) {
                    periodElem.setAttribute("duration", period.getDuration());
                }
                // AdaptationSets
                for (Manifest.AdaptationSet adaptation : period.getAdaptationSetList()) {
                    periodElem.appendChild(buildAdaptationSet(doc, adaptation));
                }
                mpd.appendChild(periodElem);
            }

            return doc;
        } catch (Throwable th) {
            // Any failure, including the checked ParserConfigurationException from
            // newDocumentBuilder, is rethrown unchanged without being declared.
            throw sneakyThrow(th);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast is erased at runtime, so the original throwable is thrown unchanged. The
        // RuntimeException return type only lets callers write throw sneakyThrow(...) to end a
        // branch.
        throw (T) throwable;
    }
}
