package com.githang.stepview;

public final class R {

    public static final class attr {

        public static final int svCircleColor = 0x7f030159;

        public static final int svDrawablePadding = 0x7f03015a;

        public static final int svFillRadius = 0x7f03015b;

        public static final int svLineWidth = 0x7f03015c;

        public static final int svSelectedColor = 0x7f03015d;

        public static final int svStrokeWidth = 0x7f03015e;

        public static final int svTextColor = 0x7f03015f;

        public static final int svTextSize = 0x7f030160;

    }

    public static final class style {

        public static final int StepView = 0x7f0f00b8;

    }

    public static final class styleable {

        public static final int[] StepView = { 0x7f030159, 0x7f03015a,
                0x7f03015b, 0x7f03015c, 0x7f03015d, 0x7f03015e, 0x7f03015f,
                0x7f030160 };

        public static final int StepView_svCircleColor = 0;
        public static final int StepView_svDrawablePadding = 1;
        public static final int StepView_svFillRadius = 2;
        public static final int StepView_svLineWidth = 3;
        public static final int StepView_svSelectedColor = 4;
        public static final int StepView_svStrokeWidth = 5;
        public static final int StepView_svTextColor = 6;
        public static final int StepView_svTextSize = 7;
    }

}
