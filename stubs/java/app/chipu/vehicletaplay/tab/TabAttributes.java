// Stands in for the vertical tab library app.chipu.vehicletaplay: a tab's title and icon.
package app.chipu.vehicletaplay.tab;

/** Title and icon of a tab, each with a selected and a normal look. */
public class TabAttributes {

    public static class Title {
        String content;
        int selectedColor;
        int normalColor;
        int textSizeSp;

        public static class Builder {
            private final Title title = new Title();

            public Builder setContent(String content) {
                title.content = content;
                return this;
            }

            public Builder setTextColor(int selectedColor, int normalColor) {
                title.selectedColor = selectedColor;
                title.normalColor = normalColor;
                return this;
            }

            public Builder setTextSize(int sp) {
                title.textSizeSp = sp;
                return this;
            }

            public Title build() {
                return title;
            }
        }
    }

    public static class Icon {
        int selectedRes;
        int normalRes;
        int marginPx;

        public static class Builder {
            private final Icon icon = new Icon();

            public Builder setIconResources(int selectedRes, int normalRes) {
                icon.selectedRes = selectedRes;
                icon.normalRes = normalRes;
                return this;
            }

            public Builder setIconMargin(int px) {
                icon.marginPx = px;
                return this;
            }

            public Icon build() {
                return icon;
            }
        }
    }
}
