/*
 * Picks a voice part for a sung MIDI note range by scoring it against six fixed zones, three male
 * and three female. classify orders the two bounds, scores every zone in the given array, and
 * keeps the best one using compare. compare falls back to tie-breaks when two totals are within
 * SCORE_EPSILON. getRangeInfo maps a chosen part back to its zone's center, min and max. All state
 * is immutable static data, so the calls need no particular order.
 */
package com.lorrenia.starmaker.audio.callback;

import com.lorrenia.starmaker.audio.parms.VocalRangeInfoV2;

/**
 * 按重合度和中心距离把音域归入声部。
 */
final class VocalRangeRuleV2Helper {

    /**
     * Totals closer than this count as equal, so rounding noise cannot decide between zones.
     */
    static final double SCORE_EPSILON = 1e-9;
    /**
     * A gap of this many MIDI steps or more between the user and zone centers gives a center score
     * of 0.
     */
    private static final double MAX_CENTER_DISTANCE = 4.0d;

    /**
     * Arguments are part, min, max and center. score ignores the center given here and uses
     * (min+max)/2 instead, which gives 53.5 for BARITONE, not 53.
     */
    private static final Zone BASS = new Zone(IVocalRange.VOCAL_RANGE_PART.VOICE_PART_BASS, 43, 59, 51);
    private static final Zone BARITONE = new Zone(IVocalRange.VOCAL_RANGE_PART.VOICE_PART_BARITONE, 45, 62, 53);
    private static final Zone TENOR = new Zone(IVocalRange.VOCAL_RANGE_PART.VOICE_PART_TENOR, 48, 65, 56);
    private static final Zone ALTO = new Zone(IVocalRange.VOCAL_RANGE_PART.VOICE_PART_ALTO, 57, 72, 64);
    private static final Zone MEZZO = new Zone(IVocalRange.VOCAL_RANGE_PART.VOICE_PART_MEZZO, 59, 77, 68);
    private static final Zone SOPRANO = new Zone(IVocalRange.VOCAL_RANGE_PART.VOICE_PART_SOPRANO, 62, 81, 71);

    private static final Zone[] MALE_ZONES = {BASS, BARITONE, TENOR};
    private static final Zone[] FEMALE_ZONES = {ALTO, MEZZO, SOPRANO};

    private VocalRangeRuleV2Helper() {
    }

    static IVocalRange.VOCAL_RANGE_PART classifyMale(int lowMidi, int highMidi) {
        return classify(lowMidi, highMidi, MALE_ZONES);
    }

    static IVocalRange.VOCAL_RANGE_PART classifyFemale(int lowMidi, int highMidi) {
        return classify(lowMidi, highMidi, FEMALE_ZONES);
    }

    static VocalRangeInfoV2 getRangeInfo(IVocalRange.VOCAL_RANGE_PART part) {
        Zone zone = getZone(part);
        if (zone == null) {
            return null;
        }
        return new VocalRangeInfoV2(zone.centerMidi, zone.minMidi, zone.maxMidi);
    }

    /**
     * Bound order does not matter: (62, 50) is scored as 50..62. An empty zones array leaves best
     * null, so reading best.part throws a NullPointerException.
     */
    static IVocalRange.VOCAL_RANGE_PART classify(int lowMidi, int highMidi, Zone[] zones) {
        int minMidi = Math.min(lowMidi, highMidi);
        int maxMidi = Math.max(lowMidi, highMidi);
        ScoreResult best = null;
        for (Zone zone : zones) {
            ScoreResult score = score(minMidi, maxMidi, zone);
            // Only a strictly better result replaces best, so on a full tie the zone earlier in
            // the array wins.
            if (best == null || compare(score, best, minMidi, maxMidi) < 0) {
                best = score;
            }
        }
        return best.part;
    }

    static ScoreResult score(int minMidi, int maxMidi, Zone zone) {
        // Example for user range 50..62. TENOR (48..65): overlap 12, coverage 12/17≈0.706, centers
        // 56 vs 56.5 give 0.875, total ≈1.58. BARITONE (45..62) totals ≈1.08 and BASS (43..59)
        // totals 0.5625, so TENOR wins.
        double userRange = maxMidi - minMidi;
        double zoneRange = zone.maxMidi - zone.minMidi;
        double userCenter = (minMidi + maxMidi) / 2d;
        double zoneCenter = (zone.minMidi + zone.maxMidi) / 2d;
        // Overlap counts spans between notes, so ranges meeting at a single note overlap by 0.
        int overlap = Math.max(0, Math.min(maxMidi, zone.maxMidi) - Math.max(minMidi, zone.minMidi));
        boolean fullyContains = minMidi <= zone.minMidi && maxMidi >= zone.maxMidi;
        // Dividing by the wider span keeps coverage within 0..1 and penalizes a user range much
        // wider or narrower than the zone. Zone spans are all positive, so the divisor is never
        // zero.
        double coverageScore = overlap / Math.max(userRange, zoneRange);
        double centerScore = Math.max(0d, 1d - (Math.abs(userCenter - zoneCenter) / MAX_CENTER_DISTANCE));
        return new ScoreResult(
                zone.part,
                zone.minMidi,
                zone.maxMidi,
                overlap,
                fullyContains,
                coverageScore + centerScore);
    }

    /**
     * Returns -1 when left ranks better and 1 when right does. The order is: higher total, then
     * full containment, then higher zone max when both contain the range, then larger overlap,
     * then lower zone min. It returns 0 only if all of these tie.
     */
    static int compare(ScoreResult left, ScoreResult right, int minMidi, int maxMidi) {
        if (left.totalScore > right.totalScore + SCORE_EPSILON) {
            return -1;
        }
        if (left.totalScore + SCORE_EPSILON < right.totalScore) {
            return 1;
        }
        if (left.fullyContains != right.fullyContains) {
            return left.fullyContains ? -1 : 1;
        }
        // Reaching this line means the totals tie and both zones or neither contain the range.
        // When both contain it, the zone reaching higher ranks first.
        if (left.fullyContains && left.maxMidi != right.maxMidi) {
            return left.maxMidi > right.maxMidi ? -1 : 1;
        }
        if (left.overlap != right.overlap) {
            return left.overlap > right.overlap ? -1 : 1;
        }
        if (left.minMidi != right.minMidi) {
            return left.minMidi < right.minMidi ? -1 : 1;
        }
        return 0;
    }

    /**
     * Returns null for a part outside the six zones, and getRangeInfo passes that on as null. A
     * null part makes the switch throw a NullPointerException.
     */
    static Zone getZone(IVocalRange.VOCAL_RANGE_PART part) {
        switch (part) {
            case VOICE_PART_BASS:
                return BASS;
            case VOICE_PART_BARITONE:
                return BARITONE;
            case VOICE_PART_TENOR:
                return TENOR;
            case VOICE_PART_ALTO:
                return ALTO;
            case VOICE_PART_MEZZO:
                return MEZZO;
            case VOICE_PART_SOPRANO:
                return SOPRANO;
            default:
                return null;
        }
    }

    /**
     * The minMidi and maxMidi here copy the zone's bounds, not the user's, and compare uses them
     * for its tie-breaks.
     */
    static final class ScoreResult {
        final IVocalRange.VOCAL_RANGE_PART part;
        final int minMidi;
        final int maxMidi;
        final int overlap;
        final boolean fullyContains;
        final double totalScore;

        ScoreResult(IVocalRange.VOCAL_RANGE_PART part, int minMidi, int maxMidi, int overlap, boolean fullyContains, double totalScore) {
            this.part = part;
            this.minMidi = minMidi;
            this.maxMidi = maxMidi;
            this.overlap = overlap;
            this.fullyContains = fullyContains;
            this.totalScore = totalScore;
        }
    }

    /**
     * Fixed bounds of one voice part in MIDI note numbers. centerMidi is returned only through
     * getRangeInfo.
     */
    static final class Zone {
        final IVocalRange.VOCAL_RANGE_PART part;
        final int minMidi;
        final int maxMidi;
        final int centerMidi;

        Zone(IVocalRange.VOCAL_RANGE_PART part, int minMidi, int maxMidi, int centerMidi) {
            this.part = part;
            this.minMidi = minMidi;
            this.maxMidi = maxMidi;
            this.centerMidi = centerMidi;
        }
    }
}
