/*
 * Holds a table of 101 rows, one for each input score from 0 to 100. Each row lists possible
 * output scores with a ratio for each. checkScoreMap confirms only that the table exists and has
 * 101 rows; it does not look at the rows or check that the ratios sum to 1. The constructor and
 * build() leave the table null until setScoreMap is called. buildStandardScoreMap makes an
 * identity table, and buildTest makes a table that clamps low and high inputs and spreads input 65
 * over three outputs.
 */
package com.lorrenia.starmaker.audio.parms;

import java.util.ArrayList;
import java.util.List;

/**
 * @description a class storing a mapping between its index and corresponding ratio
 */
public class SMScoreMap {

    /**
     * 储存当前分数映射表，顺序是K位，V是一个分数->概率组的映射表
     * K:0~100
     * V：一个map，键是S（range:0~100）,V是概率，并要求所有的values的和为1
     */
    private List<List<SMRatioScoreMapElement>> mScoreMap;

    public SMScoreMap() {
    }

    /**
     * Returns the held list itself, which the builders rely on to add rows after setScoreMap.
     */
    public List<List<SMRatioScoreMapElement>> getScoreMap() {
        return mScoreMap;
    }

    public static SMScoreMap build() {
        return new SMScoreMap();
    }

    public void setScoreMap(List<List<SMRatioScoreMapElement>> mScoreMap) {
        this.mScoreMap = mScoreMap;
    }

    public boolean checkScoreMap(){
        // 101 is the number of indices from 0 to 100 inclusive.
        return mScoreMap!=null && mScoreMap.size()==101;
    }

    @Override
    public String toString() {
        return "SMScoreMap{" +
                "mScoreMap=" + mScoreMap +
                '}';
    }

    /**
     * describe: 构造一个平滑(无概率展开)的scoreMap
     *
     * @return built score map
     */
    public static SMScoreMap buildStandardScoreMap() {
        SMScoreMap scoreMap = new SMScoreMap();
        // The list has to be set before the loop, because the rows are added through getScoreMap.
        scoreMap.setScoreMap(new ArrayList<>());
        // Row i holds a single element with score i and ratio 1, so input 37 always maps to 37.
        for (int i = 0; i <= 100; i++) {
            List<SMRatioScoreMapElement> row = new ArrayList<>();
            SMRatioScoreMapElement smRatioScoreMapElement = new SMRatioScoreMapElement();
            smRatioScoreMapElement.setScore(i);
            smRatioScoreMapElement.setRatio(1f);
            row.add(smRatioScoreMapElement);
            scoreMap.getScoreMap().add(row);
        }
        return scoreMap;
    }

    /**
     * 构造一个用于测试的映射表
     *
     * @return built score map in test
     */
    public static SMScoreMap buildTest() {
        SMScoreMap scoreMap = new SMScoreMap();
        scoreMap.setScoreMap(new ArrayList<>());
        // Rows 0 to 40 all map to 40 with ratio 1, so input 12 gives 40.
        for (int i = 0; i <= 40; i++) {
            List<SMRatioScoreMapElement> row = new ArrayList<>();
            SMRatioScoreMapElement smRatioScoreMapElement = new SMRatioScoreMapElement();
            smRatioScoreMapElement.setScore(40);
            smRatioScoreMapElement.setRatio(1f);
            row.add(smRatioScoreMapElement);
            scoreMap.getScoreMap().add(row);
        }
        for (int i = 41; i <= 80; i++) {
            List<SMRatioScoreMapElement> row = new ArrayList<>();
            // Row 65 splits into 65, 66 and 67 with ratios 0.3, 0.3 and 0.4, which sum to 1. Row
            // 66 maps entirely to 67. Every other row from 41 to 80 maps to itself.
            if (i == 65 || i == 66) {
                if (i == 65) {
                    SMRatioScoreMapElement smRatioScoreMapElement = new SMRatioScoreMapElement();
                    smRatioScoreMapElement.setScore(65);
                    smRatioScoreMapElement.setRatio(0.3f);
                    row.add(smRatioScoreMapElement);

                    SMRatioScoreMapElement smRatioScoreMapElement2 = new SMRatioScoreMapElement();
                    smRatioScoreMapElement2.setScore(66);
                    smRatioScoreMapElement2.setRatio(0.3f);
                    row.add(smRatioScoreMapElement2);

                    SMRatioScoreMapElement smRatioScoreMapElement3 = new SMRatioScoreMapElement();
                    smRatioScoreMapElement3.setScore(67);
                    smRatioScoreMapElement3.setRatio(0.4f);
                    row.add(smRatioScoreMapElement3);
                } else {
                    SMRatioScoreMapElement smRatioScoreMapElement = new SMRatioScoreMapElement();
                    smRatioScoreMapElement.setScore(67);
                    smRatioScoreMapElement.setRatio(1f);
                    row.add(smRatioScoreMapElement);
                }
            } else {
                SMRatioScoreMapElement smRatioScoreMapElement = new SMRatioScoreMapElement();
                smRatioScoreMapElement.setScore(i);
                smRatioScoreMapElement.setRatio(1f);
                row.add(smRatioScoreMapElement);
            }
            scoreMap.getScoreMap().add(row);
        }
        // Rows 81 to 100 all map to 100.
        for (int i = 81; i <= 100; i++) {
            List<SMRatioScoreMapElement> row = new ArrayList<>();
            SMRatioScoreMapElement smRatioScoreMapElement = new SMRatioScoreMapElement();
            smRatioScoreMapElement.setScore(100);
            smRatioScoreMapElement.setRatio(1f);
            row.add(smRatioScoreMapElement);
            scoreMap.getScoreMap().add(row);
        }
        // The table now has 41 + 40 + 20 = 101 rows, so it passes checkScoreMap.
        return scoreMap;
    }
}
