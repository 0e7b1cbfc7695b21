/* Stand-in for RapidFloatingActionButton's example card (not served by a registry): a name, an image URL and an icon. */
package com.wangjie.rapidfloatingactionbutton.example.cardtest;

public class CardItem {
    final String name;
    final String imageUrl;
    final int resId;

    public CardItem(String name, String imageUrl, int resId) {
        this.name = name;
        this.imageUrl = imageUrl;
        this.resId = resId;
    }
}
