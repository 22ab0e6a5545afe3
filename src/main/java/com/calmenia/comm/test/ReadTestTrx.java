package com.calmenia.comm.test;

public class ReadTestTrx {
}
