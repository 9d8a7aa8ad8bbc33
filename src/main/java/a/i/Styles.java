/*
 * Maps Leanback text appearance, theme and widget style names to int resource ids, held as public
 * static final fields for code that needs a style id by name. The fields fall into three name
 * groups: TextAppearance, Theme and Widget. Within each group the numbers run without gaps, but
 * the fields are listed by name rather than by number. Every field but two is a compile-time
 * constant; those two are blank finals set by the static initializer at the end, so reading them
 * causes Styles to be initialized. The class has no methods and holds no state beyond these fixed
 * values.
 */
package a.i;

/** Style resource ids used by the Leanback library. */
public final class Styles {
    /**
     * TextAppearance entries fill 2131820802 through 2131820825 with no gap.
     * TextAppearance_LeanbackBase is listed second yet holds the group's highest id, 2131820825,
     * so code must never derive one id from its neighbour in the listing by adding or subtracting.
     */
    public static final int TextAppearance_Leanback = 2131820802;
    public static final int TextAppearance_LeanbackBase = 2131820825;
    public static final int TextAppearance_Leanback_DetailsActionButton = 2131820803;
    public static final int TextAppearance_Leanback_DetailsDescriptionBody = 2131820804;
    public static final int TextAppearance_Leanback_DetailsDescriptionSubtitle = 2131820805;
    public static final int TextAppearance_Leanback_DetailsDescriptionTitle = 2131820806;
    public static final int TextAppearance_Leanback_ErrorMessage = 2131820807;
    public static final int TextAppearance_Leanback_Header = 2131820808;
    public static final int TextAppearance_Leanback_Header_Section = 2131820809;
    public static final int TextAppearance_Leanback_ImageCardView = 2131820810;
    public static final int TextAppearance_Leanback_ImageCardView_Content = 2131820811;
    public static final int TextAppearance_Leanback_ImageCardView_Title = 2131820812;
    public static final int TextAppearance_Leanback_PlaybackControlLabel = 2131820813;
    public static final int TextAppearance_Leanback_PlaybackControlsTime = 2131820814;
    public static final int TextAppearance_Leanback_PlaybackMediaItemDuration = 2131820815;
    public static final int TextAppearance_Leanback_PlaybackMediaItemName = 2131820816;
    public static final int TextAppearance_Leanback_PlaybackMediaItemNumber = 2131820817;
    public static final int TextAppearance_Leanback_PlaybackMediaListHeaderTitle = 2131820818;
    public static final int TextAppearance_Leanback_Row_Header = 2131820819;
    public static final int TextAppearance_Leanback_Row_Header_Description = 2131820820;
    public static final int TextAppearance_Leanback_Row_HoverCardDescription = 2131820821;
    public static final int TextAppearance_Leanback_Row_HoverCardTitle = 2131820822;
    /**
     * This field has no initializer, so it is a blank final that only the static block at the end
     * sets. Because it is not a constant expression, Java does not inline it into callers, and
     * unlike its neighbours it cannot serve as a switch case label or an annotation value.
     */
    public static final int TextAppearance_Leanback_SearchTextEdit;
    /**
     * Title follows SearchTextEdit by name, and its id 2131820824 sits directly after
     * SearchTextEdit's 2131820823, which is assigned below.
     */
    public static final int TextAppearance_Leanback_Title = 2131820824;
    /**
     * Theme_AppCompat_* and Theme_Leanback_* carry the same eleven suffixes, from Leanback through
     * VerticalGrid. Each family takes its own contiguous block: 2131820842 to 2131820852 here and
     * 2131820861 to 2131820871 below. Adding a variant to one family leaves the two lists out of
     * step unless the other family gets it too.
     */
    public static final int Theme_AppCompat_Leanback = 2131820842;
    public static final int Theme_AppCompat_LeanbackBase = 2131820852;
    public static final int Theme_AppCompat_Leanback_Browse = 2131820843;
    public static final int Theme_AppCompat_Leanback_Details = 2131820844;
    public static final int Theme_AppCompat_Leanback_Details_NoSharedElementTransition = 2131820845;
    public static final int Theme_AppCompat_Leanback_GuidedStep = 2131820846;
    /**
     * The Base entries do not follow their names numerically. GuidedStepBase is 2131820849, which
     * comes after GuidedStep_Half at 2131820847 and GuidedStep_HalfBase at 2131820848, even though
     * it is listed before both.
     */
    public static final int Theme_AppCompat_Leanback_GuidedStepBase = 2131820849;
    public static final int Theme_AppCompat_Leanback_GuidedStep_Half = 2131820847;
    public static final int Theme_AppCompat_Leanback_GuidedStep_HalfBase = 2131820848;
    public static final int Theme_AppCompat_Leanback_Onboarding = 2131820850;
    public static final int Theme_AppCompat_Leanback_VerticalGrid = 2131820851;
    public static final int Theme_Leanback = 2131820861;
    /**
     * Theme_LeanbackBase is listed second but holds 2131820871, the last id of this family. This
     * mirrors Theme_AppCompat_LeanbackBase, which holds 2131820852, the last id of its own block.
     */
    public static final int Theme_LeanbackBase = 2131820871;
    public static final int Theme_Leanback_Browse = 2131820862;
    public static final int Theme_Leanback_Details = 2131820863;
    public static final int Theme_Leanback_Details_NoSharedElementTransition = 2131820864;
    public static final int Theme_Leanback_GuidedStep = 2131820865;
    public static final int Theme_Leanback_GuidedStepBase = 2131820868;
    public static final int Theme_Leanback_GuidedStep_Half = 2131820866;
    public static final int Theme_Leanback_GuidedStep_HalfBase = 2131820867;
    public static final int Theme_Leanback_Onboarding = 2131820869;
    public static final int Theme_Leanback_VerticalGrid = 2131820870;
    /**
     * Widget entries run from 2131820953 to 2131821032 without gaps, 80 ids for 80 fields.
     * Widget_LeanbackBase is again listed second but holds the top value.
     */
    public static final int Widget_Leanback = 2131820953;
    public static final int Widget_LeanbackBase = 2131821032;
    public static final int Widget_Leanback_BaseCardViewStyle = 2131820954;
    public static final int Widget_Leanback_DetailsActionButtonStyle = 2131820955;
    public static final int Widget_Leanback_DetailsActionButtonStyleBase = 2131820956;
    public static final int Widget_Leanback_DetailsDescriptionBodyStyle = 2131820957;
    public static final int Widget_Leanback_DetailsDescriptionSubtitleStyle = 2131820958;
    public static final int Widget_Leanback_DetailsDescriptionTitleStyle = 2131820959;
    public static final int Widget_Leanback_ErrorMessageStyle = 2131820960;
    public static final int Widget_Leanback_GridItems = 2131820961;
    public static final int Widget_Leanback_GridItems_VerticalGridView = 2131820962;
    public static final int Widget_Leanback_GuidanceBreadcrumbStyle = 2131820963;
    public static final int Widget_Leanback_GuidanceContainerStyle = 2131820964;
    public static final int Widget_Leanback_GuidanceDescriptionStyle = 2131820965;
    public static final int Widget_Leanback_GuidanceIconStyle = 2131820966;
    public static final int Widget_Leanback_GuidanceTitleStyle = 2131820967;
    public static final int Widget_Leanback_GuidedActionItemCheckmarkStyle = 2131820968;
    public static final int Widget_Leanback_GuidedActionItemChevronStyle = 2131820969;
    public static final int Widget_Leanback_GuidedActionItemContainerStyle = 2131820970;
    public static final int Widget_Leanback_GuidedActionItemContentStyle = 2131820971;
    public static final int Widget_Leanback_GuidedActionItemDescriptionStyle = 2131820972;
    public static final int Widget_Leanback_GuidedActionItemIconStyle = 2131820973;
    public static final int Widget_Leanback_GuidedActionItemTitleStyle = 2131820974;
    public static final int Widget_Leanback_GuidedActionsContainerStyle = 2131820975;
    public static final int Widget_Leanback_GuidedActionsListStyle = 2131820976;
    public static final int Widget_Leanback_GuidedActionsSelectorStyle = 2131820977;
    public static final int Widget_Leanback_GuidedButtonActionsListStyle = 2131820978;
    public static final int Widget_Leanback_GuidedSubActionsListStyle = 2131820979;
    public static final int Widget_Leanback_Header = 2131820980;
    public static final int Widget_Leanback_Header_Section = 2131820981;
    public static final int Widget_Leanback_Headers = 2131820982;
    public static final int Widget_Leanback_Headers_VerticalGridView = 2131820983;
    /**
     * Like SearchTextEdit, this is a blank final whose value, 2131820984, comes from the static
     * block, so it is not a constant expression. Its id precedes the ImageCardView_* children at
     * 2131820985 to 2131820989, while ImageCardViewStyle, listed next, takes 2131820990 after
     * them.
     */
    public static final int Widget_Leanback_ImageCardView;
    public static final int Widget_Leanback_ImageCardViewStyle = 2131820990;
    public static final int Widget_Leanback_ImageCardView_BadgeStyle = 2131820985;
    public static final int Widget_Leanback_ImageCardView_ContentStyle = 2131820986;
    public static final int Widget_Leanback_ImageCardView_ImageStyle = 2131820987;
    public static final int Widget_Leanback_ImageCardView_InfoAreaStyle = 2131820988;
    public static final int Widget_Leanback_ImageCardView_TitleStyle = 2131820989;
    public static final int Widget_Leanback_OnboardingDescriptionStyle = 2131820991;
    public static final int Widget_Leanback_OnboardingHeaderStyle = 2131820992;
    public static final int Widget_Leanback_OnboardingLogoStyle = 2131820993;
    public static final int Widget_Leanback_OnboardingMainIconStyle = 2131820994;
    public static final int Widget_Leanback_OnboardingNavigatorContainerStyle = 2131820995;
    public static final int Widget_Leanback_OnboardingPageIndicatorStyle = 2131820996;
    public static final int Widget_Leanback_OnboardingStartButtonStyle = 2131820997;
    public static final int Widget_Leanback_OnboardingStartButtonStyleBase = 2131820998;
    public static final int Widget_Leanback_OnboardingTitleStyle = 2131820999;
    /**
     * PickerStyle holds 2131821000, and its three children, DatePickerStyle, PinPickerStyle and
     * TimePickerStyle, take 2131821001 to 2131821003 in the order listed.
     */
    public static final int Widget_Leanback_PickerStyle = 2131821000;
    public static final int Widget_Leanback_PickerStyle_DatePickerStyle = 2131821001;
    public static final int Widget_Leanback_PickerStyle_PinPickerStyle = 2131821002;
    public static final int Widget_Leanback_PickerStyle_TimePickerStyle = 2131821003;
    public static final int Widget_Leanback_PlaybackControlLabelStyle = 2131821004;
    public static final int Widget_Leanback_PlaybackControlsActionIconsStyle = 2131821005;
    public static final int Widget_Leanback_PlaybackControlsButtonStyle = 2131821006;
    public static final int Widget_Leanback_PlaybackControlsTimeStyle = 2131821007;
    public static final int Widget_Leanback_PlaybackMediaItemDetailsStyle = 2131821008;
    public static final int Widget_Leanback_PlaybackMediaItemDurationStyle = 2131821009;
    public static final int Widget_Leanback_PlaybackMediaItemNameStyle = 2131821010;
    public static final int Widget_Leanback_PlaybackMediaItemNumberStyle = 2131821011;
    public static final int Widget_Leanback_PlaybackMediaItemNumberViewFlipperStyle = 2131821012;
    public static final int Widget_Leanback_PlaybackMediaItemRowStyle = 2131821013;
    public static final int Widget_Leanback_PlaybackMediaItemSeparatorStyle = 2131821014;
    public static final int Widget_Leanback_PlaybackMediaListHeaderStyle = 2131821015;
    public static final int Widget_Leanback_PlaybackMediaListHeaderTitleStyle = 2131821016;
    public static final int Widget_Leanback_PlaybackRow = 2131821017;
    /**
     * Row_HeaderDock, at 2131821021, is listed before Row_Header_Description, at 2131821020. This
     * is another place where listing order and id order differ.
     */
    public static final int Widget_Leanback_Row = 2131821018;
    public static final int Widget_Leanback_Row_Header = 2131821019;
    public static final int Widget_Leanback_Row_HeaderDock = 2131821021;
    public static final int Widget_Leanback_Row_Header_Description = 2131821020;
    public static final int Widget_Leanback_Row_HorizontalGridView = 2131821022;
    public static final int Widget_Leanback_Row_HoverCardDescription = 2131821023;
    public static final int Widget_Leanback_Row_HoverCardTitle = 2131821024;
    public static final int Widget_Leanback_Rows = 2131821025;
    public static final int Widget_Leanback_Rows_VerticalGridView = 2131821026;
    public static final int Widget_Leanback_SearchOrbViewStyle = 2131821027;
    public static final int Widget_Leanback_Title = 2131821028;
    /**
     * TitleView holds 2131821031, which is above Title_Icon at 2131821029 and Title_Text at
     * 2131821030, both listed after it.
     */
    public static final int Widget_Leanback_TitleView = 2131821031;
    public static final int Widget_Leanback_Title_Icon = 2131821029;
    public static final int Widget_Leanback_Title_Text = 2131821030;

    static {
        // The block runs once, when Styles is first initialized. These two assignments are the
        // only writes to the two blank finals, and Java requires each to be assigned exactly once
        // on this path or the class does not compile.
        TextAppearance_Leanback_SearchTextEdit = 2131820823;
        // The value 2131820984 sits between Headers_VerticalGridView's 2131820983 and
        // ImageCardView_BadgeStyle's 2131820985, the one slot the Widget block's numbering leaves
        // open.
        Widget_Leanback_ImageCardView = 2131820984;
    }
}
