/*
 * Builds Typefaces from a raw resource or an input stream by staging the bytes in a temporary
 * cache file, and picks the font entry nearest a requested style. Both builders follow one path:
 * create the temp file, fill it, load it with Typeface.createFromFile, then delete the file in
 * finally whatever the outcome.
 */
package app.font;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.CancellationSignal;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;

import androidx.core.content.res.FontResourcesParserCompat.FontFamilyFilesResourceEntry;
import androidx.core.provider.FontsContractCompat.FontInfo;

public class FontProvider {
    @SuppressLint({"BanConcurrentHashMap"})
    public ConcurrentHashMap<Long, FontFamilyFilesResourceEntry> fontFamilies = new ConcurrentHashMap<>();

    /**
     * Returns null when no temp file can be made, when the copy fails, or when createFromFile
     * throws a RuntimeException; the file is deleted in every case.
     */
    public Typeface createFromResource(Context context, Resources resources, int resId, String path, int style) {
        Typeface typeface = null;
        File tmpFile = FontFileUtils.createTempFontFile(context);
        if (tmpFile == null) {
            return null;
        }
        try {
            if (FontFileUtils.writeResourceToFile(tmpFile, resources, resId)) {
                typeface = Typeface.createFromFile(tmpFile.getPath());
            }
            return typeface;
        } catch (RuntimeException e) {
            return null;
        } finally {
            tmpFile.delete();
        }
    }

    /**
     * Staged the same way as createFromResource; the stream stays open here and belongs to the
     * caller.
     */
    public Typeface createFromStream(Context context, InputStream is) {
        Typeface typeface = null;
        File tmpFile = FontFileUtils.createTempFontFile(context);
        if (tmpFile == null) {
            return null;
        }
        try {
            if (FontFileUtils.writeStreamToFile(tmpFile, is)) {
                typeface = Typeface.createFromFile(tmpFile.getPath());
            }
            return typeface;
        } catch (RuntimeException e) {
            return null;
        } finally {
            tmpFile.delete();
        }
    }

    public Typeface createFromFontFiles(Context context, CancellationSignal cancellationSignal, FontInfo[] fontFiles, int style) {
        throw null;
    }

    public Typeface createFromFamilyEntry(Context context, FontFamilyFilesResourceEntry request, Resources resources, int style) {
        throw null;
    }

    /**
     * Keeps the entry with the lowest score and, because of the strict comparison, the earliest
     * one on a tie; an empty array gives null. E.g. BOLD|ITALIC targets weight 700 italic: weight
     * 400 italic scores 600, weight 700 upright scores 1, so the upright bold wins.
     */
    public FontInfo selectClosestFont(FontInfo[] fontFiles, int style) {
        boolean italic;
        // Bit 1 of the style asks for bold (700), bit 2 for italic.
        int targetWeight = (style & Typeface.BOLD) == 0 ? 400 : 700;
        if ((style & Typeface.ITALIC) == 0) {
            italic = false;
        } else {
            italic = true;
        }
        FontInfo bestMatch = null;
        int bestDelta = Integer.MAX_VALUE;
        for (FontInfo fontFile : fontFiles) {
            // Weight distance counts double; a differing italic flag adds one.
            int delta = (Math.abs(fontFile.getWeight() - targetWeight) * 2) + (fontFile.isItalic() == italic ? 0 : 1);
            // The null check admits the first entry whatever its score.
            if (bestMatch == null || bestDelta > delta) {
                bestMatch = fontFile;
                bestDelta = delta;
            }
        }
        return bestMatch;
    }
}
