package com.galdatec.generator;

public class PageGenerator {
    public void addText(float x, float y, float width, float height, String text) {
    }
}
