/*
 * Holds integer id arrays and the positions of chosen entries within them, as static data with no
 * methods or logic. Each array nthAttrIds pairs with the constants whose names start with the same
 * ordinal word. Each such constant's value equals its numeric suffix and is a position in that
 * array alone. Only matching literals link an array to its constants, so changing an array's
 * contents means renumbering its index constants by hand. Every array lists its values in strictly
 * ascending order, and many values recur across arrays at different positions.
 */
package app.resources.ids;

/**
 * Styleable attribute id arrays, each with the indices of its entries.
 */
public final class AttrIds {

    /**
     * Positions count from 0, so firstAttrIds[firstAttrIndex3] yields 2130968927, the fourth
     * entry. These index fields are compile-time constants, so Java copies their values into any
     * class that reads them; after a renumbering, such a class sees the new value only once it is
     * recompiled.
     */
    public static final int firstAttrIndex0 = 0;
    public static final int firstAttrIndex1 = 1;
    public static final int firstAttrIndex2 = 2;
    public static final int firstAttrIndex3 = 3;
    public static final int firstAttrIndex4 = 4;
    public static final int firstAttrIndex5 = 5;
    public static final int firstAttrIndex6 = 6;
    public static final int firstAttrIndex7 = 7;
    /**
     * secondAttrIds has two entries, and these two constants name both of them.
     */
    public static final int secondAttrIndex0 = 0;
    public static final int secondAttrIndex1 = 1;
    /**
     * thirdAttrIds has seven entries, so indices 0 through 6 reach every position; index 6 reads
     * its largest value, 2130969546.
     */
    public static final int thirdAttrIndex0 = 0;
    public static final int thirdAttrIndex1 = 1;
    public static final int thirdAttrIndex2 = 2;
    public static final int thirdAttrIndex3 = 3;
    public static final int thirdAttrIndex4 = 4;
    public static final int thirdAttrIndex5 = 5;
    public static final int thirdAttrIndex6 = 6;
    /**
     * fourthAttrIds has twelve entries, named by indices 0 through 11. Its position 1 holds
     * 2130968927, the same value firstAttrIndex3 reaches in firstAttrIds, so an index carries no
     * meaning outside its own array.
     */
    public static final int fourthAttrIndex0 = 0;
    public static final int fourthAttrIndex1 = 1;
    public static final int fourthAttrIndex2 = 2;
    public static final int fourthAttrIndex3 = 3;
    public static final int fourthAttrIndex4 = 4;
    public static final int fourthAttrIndex5 = 5;
    public static final int fourthAttrIndex6 = 6;
    public static final int fourthAttrIndex7 = 7;
    public static final int fourthAttrIndex8 = 8;
    public static final int fourthAttrIndex9 = 9;
    public static final int fourthAttrIndex10 = 10;
    public static final int fourthAttrIndex11 = 11;
    /**
     * fifthAttrIds has thirteen entries but these constants stop at 11, so position 12, which
     * holds 2130969354, has no named index.
     */
    public static final int fifthAttrIndex0 = 0;
    public static final int fifthAttrIndex1 = 1;
    public static final int fifthAttrIndex2 = 2;
    public static final int fifthAttrIndex3 = 3;
    public static final int fifthAttrIndex4 = 4;
    public static final int fifthAttrIndex5 = 5;
    public static final int fifthAttrIndex6 = 6;
    public static final int fifthAttrIndex7 = 7;
    public static final int fifthAttrIndex8 = 8;
    public static final int fifthAttrIndex9 = 9;
    public static final int fifthAttrIndex10 = 10;
    public static final int fifthAttrIndex11 = 11;
    /**
     * sixthAttrIds has 42 entries at positions 0 to 41; the constants below name all of them
     * except 38.
     */
    public static final int sixthAttrIndex0 = 0;
    public static final int sixthAttrIndex1 = 1;
    public static final int sixthAttrIndex2 = 2;
    public static final int sixthAttrIndex3 = 3;
    public static final int sixthAttrIndex4 = 4;
    public static final int sixthAttrIndex5 = 5;
    public static final int sixthAttrIndex6 = 6;
    public static final int sixthAttrIndex7 = 7;
    public static final int sixthAttrIndex8 = 8;
    public static final int sixthAttrIndex9 = 9;
    public static final int sixthAttrIndex10 = 10;
    public static final int sixthAttrIndex11 = 11;
    public static final int sixthAttrIndex12 = 12;
    public static final int sixthAttrIndex13 = 13;
    public static final int sixthAttrIndex14 = 14;
    public static final int sixthAttrIndex15 = 15;
    public static final int sixthAttrIndex16 = 16;
    public static final int sixthAttrIndex17 = 17;
    public static final int sixthAttrIndex18 = 18;
    public static final int sixthAttrIndex19 = 19;
    public static final int sixthAttrIndex20 = 20;
    public static final int sixthAttrIndex21 = 21;
    public static final int sixthAttrIndex22 = 22;
    public static final int sixthAttrIndex23 = 23;
    public static final int sixthAttrIndex24 = 24;
    public static final int sixthAttrIndex25 = 25;
    public static final int sixthAttrIndex26 = 26;
    public static final int sixthAttrIndex27 = 27;
    public static final int sixthAttrIndex28 = 28;
    public static final int sixthAttrIndex29 = 29;
    public static final int sixthAttrIndex30 = 30;
    public static final int sixthAttrIndex31 = 31;
    public static final int sixthAttrIndex32 = 32;
    public static final int sixthAttrIndex33 = 33;
    public static final int sixthAttrIndex34 = 34;
    public static final int sixthAttrIndex35 = 35;
    public static final int sixthAttrIndex36 = 36;
    public static final int sixthAttrIndex37 = 37;
    /**
     * The run jumps from 37 to 39: position 37 holds 2130969351, position 38 holds 2130969354 and
     * position 39 holds 2130969361.
     */
    public static final int sixthAttrIndex39 = 39;
    public static final int sixthAttrIndex40 = 40;
    public static final int sixthAttrIndex41 = 41;
    /**
     * seventhAttrIds has seven entries, and indices 0 through 6 name them all.
     */
    public static final int seventhAttrIndex0 = 0;
    public static final int seventhAttrIndex1 = 1;
    public static final int seventhAttrIndex2 = 2;
    public static final int seventhAttrIndex3 = 3;
    public static final int seventhAttrIndex4 = 4;
    public static final int seventhAttrIndex5 = 5;
    public static final int seventhAttrIndex6 = 6;
    /**
     * eighthAttrIds, ninthAttrIds and tenthAttrIds hold two, three and two entries, and the
     * constants that follow name every position of each.
     */
    public static final int eighthAttrIndex0 = 0;
    public static final int eighthAttrIndex1 = 1;
    public static final int ninthAttrIndex0 = 0;
    public static final int ninthAttrIndex1 = 1;
    public static final int ninthAttrIndex2 = 2;
    public static final int tenthAttrIndex0 = 0;
    public static final int tenthAttrIndex1 = 1;
    /**
     * eleventhAttrIds holds a single value, so 0 is its only valid position; any other index
     * throws ArrayIndexOutOfBoundsException when used.
     */
    public static final int eleventhAttrIndex0 = 0;
    /**
     * twelfthAttrIds, thirteenthAttrIds and fourteenthAttrIds hold two, three and one entries, and
     * their constants name every position.
     */
    public static final int twelfthAttrIndex0 = 0;
    public static final int twelfthAttrIndex1 = 1;
    public static final int thirteenthAttrIndex0 = 0;
    public static final int thirteenthAttrIndex1 = 1;
    public static final int thirteenthAttrIndex2 = 2;
    public static final int fourteenthAttrIndex0 = 0;
    /**
     * fifteenthAttrIds has 21 entries; its constants name positions 0 to 16 and then 19 and 20.
     * Position 9 holds 2130968927, a third position for a value also found in firstAttrIds and
     * fourthAttrIds.
     */
    public static final int fifteenthAttrIndex0 = 0;
    public static final int fifteenthAttrIndex1 = 1;
    public static final int fifteenthAttrIndex2 = 2;
    public static final int fifteenthAttrIndex3 = 3;
    public static final int fifteenthAttrIndex4 = 4;
    public static final int fifteenthAttrIndex5 = 5;
    public static final int fifteenthAttrIndex6 = 6;
    public static final int fifteenthAttrIndex7 = 7;
    public static final int fifteenthAttrIndex8 = 8;
    public static final int fifteenthAttrIndex9 = 9;
    public static final int fifteenthAttrIndex10 = 10;
    public static final int fifteenthAttrIndex11 = 11;
    public static final int fifteenthAttrIndex12 = 12;
    public static final int fifteenthAttrIndex13 = 13;
    public static final int fifteenthAttrIndex14 = 14;
    public static final int fifteenthAttrIndex15 = 15;
    public static final int fifteenthAttrIndex16 = 16;
    /**
     * Positions 17 and 18 of fifteenthAttrIds hold 2130969351 and 2130969354 and have no constant,
     * so the numbering resumes at 19, whose entry is 2130969398.
     */
    public static final int fifteenthAttrIndex19 = 19;
    public static final int fifteenthAttrIndex20 = 20;
    /**
     * sixteenthAttrIds has three entries, all named. Its last two values, 2130969349 and
     * 2130969370, also sit at positions 4 and 6 of seventhAttrIds.
     */
    public static final int sixteenthAttrIndex0 = 0;
    public static final int sixteenthAttrIndex1 = 1;
    public static final int sixteenthAttrIndex2 = 2;
    /**
     * seventeenthAttrIds has ten entries, but its constants start at 1 and skip 5, so positions 0
     * and 5, holding 16843277 and 2130969255, have no name.
     */
    public static final int seventeenthAttrIndex1 = 1;
    public static final int seventeenthAttrIndex2 = 2;
    public static final int seventeenthAttrIndex3 = 3;
    public static final int seventeenthAttrIndex4 = 4;
    public static final int seventeenthAttrIndex6 = 6;
    public static final int seventeenthAttrIndex7 = 7;
    public static final int seventeenthAttrIndex8 = 8;
    public static final int seventeenthAttrIndex9 = 9;
    /**
     * eighteenthAttrIds has ten entries, all named by indices 0 to 9. Its positions 0 to 3 hold
     * the same four values as positions 1 to 4 of fifteenthAttrIds.
     */
    public static final int eighteenthAttrIndex0 = 0;
    public static final int eighteenthAttrIndex1 = 1;
    public static final int eighteenthAttrIndex2 = 2;
    public static final int eighteenthAttrIndex3 = 3;
    public static final int eighteenthAttrIndex4 = 4;
    public static final int eighteenthAttrIndex5 = 5;
    public static final int eighteenthAttrIndex6 = 6;
    public static final int eighteenthAttrIndex7 = 7;
    public static final int eighteenthAttrIndex8 = 8;
    public static final int eighteenthAttrIndex9 = 9;
    /**
     * nineteenthAttrIds and twentiethAttrIds hold the same two values in the same order, so these
     * two index pairs read equal values from either array.
     */
    public static final int nineteenthAttrIndex0 = 0;
    public static final int nineteenthAttrIndex1 = 1;
    public static final int twentiethAttrIndex0 = 0;
    public static final int twentiethAttrIndex1 = 1;
    /**
     * twentyFirstAttrIds holds just 2130969351 and 2130969354, a pair that also appears near the
     * end of several larger arrays here.
     */
    public static final int twentyFirstAttrIndex0 = 0;
    public static final int twentyFirstAttrIndex1 = 1;
    /**
     * twentySecondAttrIds and twentyThirdAttrIds both have three entries and differ only at
     * position 0; indices 1 and 2 read 16844159 and 2130969161 from either.
     */
    public static final int twentySecondAttrIndex0 = 0;
    public static final int twentySecondAttrIndex1 = 1;
    public static final int twentySecondAttrIndex2 = 2;
    public static final int twentyThirdAttrIndex0 = 0;
    public static final int twentyThirdAttrIndex1 = 1;
    public static final int twentyThirdAttrIndex2 = 2;
    /**
     * twentyFourthAttrIds holds one value, so index 0 is its only position.
     */
    public static final int twentyFourthAttrIndex0 = 0;
    /**
     * twentyFifthAttrIds has 23 entries, and its constants run from 0 to 20; the last two
     * positions, 21 and 22, hold 2130969351 and 2130969354 and have no constant.
     */
    public static final int twentyFifthAttrIndex0 = 0;
    public static final int twentyFifthAttrIndex1 = 1;
    public static final int twentyFifthAttrIndex2 = 2;
    public static final int twentyFifthAttrIndex3 = 3;
    public static final int twentyFifthAttrIndex4 = 4;
    public static final int twentyFifthAttrIndex5 = 5;
    public static final int twentyFifthAttrIndex6 = 6;
    public static final int twentyFifthAttrIndex7 = 7;
    public static final int twentyFifthAttrIndex8 = 8;
    public static final int twentyFifthAttrIndex9 = 9;
    public static final int twentyFifthAttrIndex10 = 10;
    public static final int twentyFifthAttrIndex11 = 11;
    public static final int twentyFifthAttrIndex12 = 12;
    public static final int twentyFifthAttrIndex13 = 13;
    public static final int twentyFifthAttrIndex14 = 14;
    public static final int twentyFifthAttrIndex15 = 15;
    public static final int twentyFifthAttrIndex16 = 16;
    public static final int twentyFifthAttrIndex17 = 17;
    public static final int twentyFifthAttrIndex18 = 18;
    public static final int twentyFifthAttrIndex19 = 19;
    public static final int twentyFifthAttrIndex20 = 20;
    /**
     * twentySixthAttrIds, twentySeventhAttrIds and twentyEighthAttrIds each hold one value. The
     * value in twentySixthAttrIds, 2130969204, is also position 1 of ninthAttrIds.
     */
    public static final int twentySixthAttrIndex0 = 0;
    public static final int twentySeventhAttrIndex0 = 0;
    public static final int twentyEighthAttrIndex0 = 0;
    /**
     * twentyNinthAttrIds has ten entries, all named. Its values climb by one from 2130968818 to
     * 2130968828 but skip 2130968823, so index 5 reads 2130968824.
     */
    public static final int twentyNinthAttrIndex0 = 0;
    public static final int twentyNinthAttrIndex1 = 1;
    public static final int twentyNinthAttrIndex2 = 2;
    public static final int twentyNinthAttrIndex3 = 3;
    public static final int twentyNinthAttrIndex4 = 4;
    public static final int twentyNinthAttrIndex5 = 5;
    public static final int twentyNinthAttrIndex6 = 6;
    public static final int twentyNinthAttrIndex7 = 7;
    public static final int twentyNinthAttrIndex8 = 8;
    public static final int twentyNinthAttrIndex9 = 9;
    /**
     * thirtiethAttrIds has eight entries, all named; index 6 reads 2130968927, the value that
     * recurs in several other arrays.
     */
    public static final int thirtiethAttrIndex0 = 0;
    public static final int thirtiethAttrIndex1 = 1;
    public static final int thirtiethAttrIndex2 = 2;
    public static final int thirtiethAttrIndex3 = 3;
    public static final int thirtiethAttrIndex4 = 4;
    public static final int thirtiethAttrIndex5 = 5;
    public static final int thirtiethAttrIndex6 = 6;
    public static final int thirtiethAttrIndex7 = 7;
    /**
     * thirtyFirstAttrIds has 26 entries, all named by indices 0 to 25. Values rise by one from
     * 2130969421 at index 0 to 2130969443 at index 22, then skip 2130969444, so index 23 reads
     * 2130969445.
     */
    public static final int thirtyFirstAttrIndex0 = 0;
    public static final int thirtyFirstAttrIndex1 = 1;
    public static final int thirtyFirstAttrIndex2 = 2;
    public static final int thirtyFirstAttrIndex3 = 3;
    public static final int thirtyFirstAttrIndex4 = 4;
    public static final int thirtyFirstAttrIndex5 = 5;
    public static final int thirtyFirstAttrIndex6 = 6;
    public static final int thirtyFirstAttrIndex7 = 7;
    public static final int thirtyFirstAttrIndex8 = 8;
    public static final int thirtyFirstAttrIndex9 = 9;
    public static final int thirtyFirstAttrIndex10 = 10;
    public static final int thirtyFirstAttrIndex11 = 11;
    public static final int thirtyFirstAttrIndex12 = 12;
    public static final int thirtyFirstAttrIndex13 = 13;
    public static final int thirtyFirstAttrIndex14 = 14;
    public static final int thirtyFirstAttrIndex15 = 15;
    public static final int thirtyFirstAttrIndex16 = 16;
    public static final int thirtyFirstAttrIndex17 = 17;
    public static final int thirtyFirstAttrIndex18 = 18;
    public static final int thirtyFirstAttrIndex19 = 19;
    public static final int thirtyFirstAttrIndex20 = 20;
    public static final int thirtyFirstAttrIndex21 = 21;
    public static final int thirtyFirstAttrIndex22 = 22;
    public static final int thirtyFirstAttrIndex23 = 23;
    public static final int thirtyFirstAttrIndex24 = 24;
    public static final int thirtyFirstAttrIndex25 = 25;
    /**
     * thirtySecondAttrIds has 16 entries; its constants name 0 to 10, then 12 and 14, leaving 11,
     * 13 and 15 without a name.
     */
    public static final int thirtySecondAttrIndex0 = 0;
    public static final int thirtySecondAttrIndex1 = 1;
    public static final int thirtySecondAttrIndex2 = 2;
    public static final int thirtySecondAttrIndex3 = 3;
    public static final int thirtySecondAttrIndex4 = 4;
    public static final int thirtySecondAttrIndex5 = 5;
    public static final int thirtySecondAttrIndex6 = 6;
    public static final int thirtySecondAttrIndex7 = 7;
    public static final int thirtySecondAttrIndex8 = 8;
    public static final int thirtySecondAttrIndex9 = 9;
    public static final int thirtySecondAttrIndex10 = 10;
    /**
     * After index 10, which reads 16843692, the names jump to 12 and 14, which read 2130968996 and
     * 2130969452.
     */
    public static final int thirtySecondAttrIndex12 = 12;
    public static final int thirtySecondAttrIndex14 = 14;
    /**
     * thirtyThirdAttrIds holds one value, reached only by index 0.
     */
    public static final int thirtyThirdAttrIndex0 = 0;
    /**
     * thirtyFourthAttrIds is the largest array here, with 63 entries at positions 0 to 62; its
     * constants name every position except 53 and 54.
     */
    public static final int thirtyFourthAttrIndex0 = 0;
    public static final int thirtyFourthAttrIndex1 = 1;
    public static final int thirtyFourthAttrIndex2 = 2;
    public static final int thirtyFourthAttrIndex3 = 3;
    public static final int thirtyFourthAttrIndex4 = 4;
    public static final int thirtyFourthAttrIndex5 = 5;
    public static final int thirtyFourthAttrIndex6 = 6;
    public static final int thirtyFourthAttrIndex7 = 7;
    public static final int thirtyFourthAttrIndex8 = 8;
    public static final int thirtyFourthAttrIndex9 = 9;
    public static final int thirtyFourthAttrIndex10 = 10;
    public static final int thirtyFourthAttrIndex11 = 11;
    public static final int thirtyFourthAttrIndex12 = 12;
    public static final int thirtyFourthAttrIndex13 = 13;
    public static final int thirtyFourthAttrIndex14 = 14;
    public static final int thirtyFourthAttrIndex15 = 15;
    public static final int thirtyFourthAttrIndex16 = 16;
    public static final int thirtyFourthAttrIndex17 = 17;
    public static final int thirtyFourthAttrIndex18 = 18;
    public static final int thirtyFourthAttrIndex19 = 19;
    public static final int thirtyFourthAttrIndex20 = 20;
    public static final int thirtyFourthAttrIndex21 = 21;
    public static final int thirtyFourthAttrIndex22 = 22;
    public static final int thirtyFourthAttrIndex23 = 23;
    public static final int thirtyFourthAttrIndex24 = 24;
    public static final int thirtyFourthAttrIndex25 = 25;
    public static final int thirtyFourthAttrIndex26 = 26;
    public static final int thirtyFourthAttrIndex27 = 27;
    public static final int thirtyFourthAttrIndex28 = 28;
    public static final int thirtyFourthAttrIndex29 = 29;
    public static final int thirtyFourthAttrIndex30 = 30;
    public static final int thirtyFourthAttrIndex31 = 31;
    public static final int thirtyFourthAttrIndex32 = 32;
    public static final int thirtyFourthAttrIndex33 = 33;
    public static final int thirtyFourthAttrIndex34 = 34;
    public static final int thirtyFourthAttrIndex35 = 35;
    public static final int thirtyFourthAttrIndex36 = 36;
    public static final int thirtyFourthAttrIndex37 = 37;
    public static final int thirtyFourthAttrIndex38 = 38;
    public static final int thirtyFourthAttrIndex39 = 39;
    public static final int thirtyFourthAttrIndex40 = 40;
    public static final int thirtyFourthAttrIndex41 = 41;
    public static final int thirtyFourthAttrIndex42 = 42;
    public static final int thirtyFourthAttrIndex43 = 43;
    public static final int thirtyFourthAttrIndex44 = 44;
    public static final int thirtyFourthAttrIndex45 = 45;
    public static final int thirtyFourthAttrIndex46 = 46;
    public static final int thirtyFourthAttrIndex47 = 47;
    public static final int thirtyFourthAttrIndex48 = 48;
    public static final int thirtyFourthAttrIndex49 = 49;
    public static final int thirtyFourthAttrIndex50 = 50;
    public static final int thirtyFourthAttrIndex51 = 51;
    public static final int thirtyFourthAttrIndex52 = 52;
    /**
     * Numbering resumes at 55 after 53 and 54, which hold 2130969351 and 2130969354; index 55
     * reads 2130969384.
     */
    public static final int thirtyFourthAttrIndex55 = 55;
    public static final int thirtyFourthAttrIndex56 = 56;
    public static final int thirtyFourthAttrIndex57 = 57;
    public static final int thirtyFourthAttrIndex58 = 58;
    public static final int thirtyFourthAttrIndex59 = 59;
    public static final int thirtyFourthAttrIndex60 = 60;
    public static final int thirtyFourthAttrIndex61 = 61;
    public static final int thirtyFourthAttrIndex62 = 62;
    /**
     * thirtyFifthAttrIds has three entries, and indices 0 to 2 name all of them.
     */
    public static final int thirtyFifthAttrIndex0 = 0;
    public static final int thirtyFifthAttrIndex1 = 1;
    public static final int thirtyFifthAttrIndex2 = 2;
    /**
     * Unlike the index fields, the arrays are not compile-time constants: each is built once when
     * the class initializes, and every reader shares that one array object through the final
     * field. firstAttrIds has eight entries, and its three 8-digit values sort ahead of its five
     * 10-digit ones, an order every array here keeps.
     */
    public static final int[] firstAttrIds = new int[]{16842964, 16843919, 16844096, 2130968927, 2130968951,
            2130969158, 2130969159, 2130969396};
    public static final int[] secondAttrIds = new int[]{2130969156, 2130969157};
    public static final int[] thirdAttrIds = new int[]{2130968642, 2130968652, 2130968654, 2130969031, 2130969212,
            2130969256, 2130969546};
    public static final int[] fourthAttrIds = new int[]{2130968650, 2130968927, 2130969059, 2130969062, 2130969064,
            2130969065, 2130969068, 2130969080, 2130969081, 2130969082, 2130969091, 2130969219};
    public static final int[] fifthAttrIds = new int[]{16843840, 2130968650, 2130968661, 2130968662, 2130968663,
            2130968664, 2130968665, 2130968667, 2130968668, 2130968669, 2130969010, 2130969351, 2130969354};
    /**
     * Because the order is ascending, inserting a value anywhere but the end of sixthAttrIds
     * shifts each later entry by one place, and each later sixthAttrIndex constant would then read
     * its neighbour's value unless renumbered.
     */
    public static final int[] sixthAttrIds = new int[]{16842804, 16842901, 16842904, 16842923, 16843039, 16843087,
            16843237, 2130968716, 2130968717, 2130968720, 2130968721, 2130968723, 2130968724, 2130968725,
            2130968727, 2130968728, 2130968729, 2130968730, 2130968731, 2130968732, 2130968733, 2130968738,
            2130968739, 2130968740, 2130968742, 2130968755, 2130968756, 2130968757, 2130968758, 2130968759,
            2130968760, 2130968761, 2130968940, 2130969022, 2130969034, 2130969039, 2130969332, 2130969351,
            2130969354, 2130969361, 2130969477, 2130969481};
    public static final int[] seventhAttrIds = new int[]{2130968715, 2130968734, 2130968735, 2130968736, 2130969349,
            2130969368, 2130969370};
    public static final int[] eighthAttrIds = new int[]{2130968751, 2130968754};
    public static final int[] ninthAttrIds = new int[]{2130968752, 2130969204, 2130969350};
    public static final int[] tenthAttrIds = new int[]{2130968659, 2130968660};
    public static final int[] eleventhAttrIds = new int[]{2130968659};
    public static final int[] twelfthAttrIds = new int[]{2130969076, 2130969162};
    public static final int[] thirteenthAttrIds = new int[]{16843017, 16843264, 2130969006};
    public static final int[] fourteenthAttrIds = new int[]{16843296};
    public static final int[] fifteenthAttrIds = new int[]{16842964, 16843191, 16843192, 16843193, 16843194,
            16843237, 2130968650, 2130968651, 2130968823, 2130968927, 2130969033, 2130969035, 2130969036,
            2130969037, 2130969040, 2130969041, 2130969332, 2130969351, 2130969354, 2130969398, 2130969399};
    public static final int[] sixteenthAttrIds = new int[]{2130968714, 2130969349, 2130969370};
    public static final int[] seventeenthAttrIds = new int[]{16843277, 2130968879, 2130968880, 2130968881,
            2130968882, 2130969255, 2130969322, 2130969567, 2130969568, 2130969569};
    public static final int[] eighteenthAttrIds = new int[]{16843191, 16843192, 16843193, 16843194, 2130969060,
            2130969069, 2130969070, 2130969077, 2130969078, 2130969082};
    /**
     * Equal in content to twentiethAttrIds but a separate array object, so a write to an element
     * of one does not show in the other.
     */
    public static final int[] nineteenthAttrIds = new int[]{2130968701, 2130969543};
    public static final int[] twentiethAttrIds = new int[]{2130968701, 2130969543};
    public static final int[] twentyFirstAttrIds = new int[]{2130969351, 2130969354};
    public static final int[] twentySecondAttrIds = new int[]{16843958, 16844159, 2130969161};
    public static final int[] twentyThirdAttrIds = new int[]{16842804, 16844159, 2130969161};
    public static final int[] twentyFourthAttrIds = new int[]{2130969250};
    public static final int[] twentyFifthAttrIds = new int[]{16842964, 16842973, 16843039, 2130968927, 2130969015,
            2130969059, 2130969061, 2130969063, 2130969064, 2130969065, 2130969066, 2130969069, 2130969070,
            2130969071, 2130969072, 2130969073, 2130969074, 2130969075, 2130969079, 2130969082, 2130969219,
            2130969351, 2130969354};
    public static final int[] twentySixthAttrIds = new int[]{2130969204};
    public static final int[] twentySeventhAttrIds = new int[]{2130969055};
    public static final int[] twentyEighthAttrIds = new int[]{2130968666};
    public static final int[] twentyNinthAttrIds = new int[]{2130968818, 2130968819, 2130968820, 2130968821,
            2130968822, 2130968824, 2130968825, 2130968826, 2130968827, 2130968828};
    public static final int[] thirtiethAttrIds = new int[]{16843039, 2130968608, 2130968627, 2130968647, 2130968650,
            2130968651, 2130968927, 2130969210};
    public static final int[] thirtyFirstAttrIds = new int[]{2130969421, 2130969422, 2130969423, 2130969424,
            2130969425, 2130969426, 2130969427, 2130969428, 2130969429, 2130969430, 2130969431, 2130969432,
            2130969433, 2130969434, 2130969435, 2130969436, 2130969437, 2130969438, 2130969439, 2130969440,
            2130969441, 2130969442, 2130969443, 2130969445, 2130969446, 2130969447};
    /**
     * thirtySecondAttrIds opens with twelve 8-digit values, more than any other array here,
     * followed by four 10-digit ones.
     */
    public static final int[] thirtySecondAttrIds = new int[]{16842901, 16842902, 16842903, 16842904, 16842906,
            16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130968996, 2130969004,
            2130969452, 2130969480};
    public static final int[] thirtyThirdAttrIds = new int[]{2130969478};
    /**
     * thirtyFourthAttrIds opens with three 8-digit values, 16842766 first, followed by 60 larger
     * ones.
     */
    public static final int[] thirtyFourthAttrIds = new int[]{16842766, 16842906, 16843088, 2130968676, 2130968677,
            2130968678, 2130968679, 2130968680, 2130968681, 2130968682, 2130968683, 2130968684, 2130968685,
            2130968686, 2130968829, 2130968830, 2130968831, 2130968832, 2130968833, 2130968834, 2130968932,
            2130968933, 2130968934, 2130968935, 2130968936, 2130968937, 2130968943, 2130968944, 2130968945,
            2130968946, 2130968947, 2130968948, 2130968949, 2130968952, 2130969017, 2130969018, 2130969019,
            2130969020, 2130969025, 2130969026, 2130969027, 2130969028, 2130969280, 2130969281, 2130969282,
            2130969283, 2130969284, 2130969294, 2130969295, 2130969296, 2130969312, 2130969313, 2130969314,
            2130969351, 2130969354, 2130969384, 2130969385, 2130969386, 2130969387, 2130969388, 2130969406,
            2130969407, 2130969408};
    /**
     * thirtyFifthAttrIds starts with 16842804, the same first value as sixthAttrIds and
     * twentyThirdAttrIds.
     */
    public static final int[] thirtyFifthAttrIds = new int[]{16842804, 2130968938, 2130968939};

}
