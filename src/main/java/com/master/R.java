package com.master;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
    }
    public static final class drawable {
        public static final int background=0x7f020000;
        public static final int bottom_menu_background=0x7f020001;
        public static final int bottom_menu_selected_background=0x7f020002;
        public static final int delete_account_button=0x7f020003;
        public static final int ext_menu_left_button=0x7f020004;
        public static final int ext_menu_left_button_pressed=0x7f020005;
        public static final int ext_menu_right_button=0x7f020006;
        public static final int ext_menu_right_button_pressed=0x7f020007;
        public static final int ic_launcher=0x7f020008;
        public static final int line_separator=0x7f020009;
        public static final int login_background=0x7f02000a;
        public static final int login_button=0x7f02000b;
        public static final int login_button_normal=0x7f02000c;
        public static final int login_button_pressed=0x7f02000d;
        public static final int login_input_background0=0x7f02000e;
        public static final int login_input_background1=0x7f02000f;
        public static final int main_gauge_background=0x7f020010;
        public static final int main_gauge_pin=0x7f020011;
        public static final int mid_gauge_background=0x7f020012;
        public static final int mid_gauge_pin=0x7f020013;
        public static final int month_normal=0x7f020014;
        public static final int month_press=0x7f020015;
        public static final int nav_button=0x7f020016;
        public static final int nav_button_icon=0x7f020017;
        public static final int nav_button_normal=0x7f020018;
        public static final int nav_button_pressed=0x7f020019;
        public static final int nav_title_background=0x7f02001a;
        public static final int new_account_btn_normal=0x7f02001b;
        public static final int new_account_btn_pressed=0x7f02001c;
        public static final int new_account_button=0x7f02001d;
        public static final int repeat_background=0x7f02001e;
        public static final int repeat_nav_title_background=0x7f02001f;
        public static final int repeat_title_background=0x7f020020;
        public static final int return_button=0x7f020021;
        public static final int return_button_normal=0x7f020022;
        public static final int return_button_pressed=0x7f020023;
        public static final int row1=0x7f020024;
        public static final int row2=0x7f020025;
        public static final int scroll_item_background=0x7f020026;
        public static final int scroll_item_normal=0x7f020027;
        public static final int scroll_item_pressed=0x7f020028;
        public static final int small_gauge_background=0x7f020029;
        public static final int small_gauge_pin=0x7f02002a;
        public static final int target_chart_background_selector=0x7f02002b;
        public static final int title_background=0x7f02002c;
        public static final int title_ext_menu_background=0x7f02002d;
        public static final int title_split=0x7f02002e;
        public static final int today_normal=0x7f02002f;
        public static final int today_press=0x7f020030;
        public static final int top_menu_background=0x7f020031;
        public static final int top_menu_selected_item=0x7f020032;
        public static final int top_right_menu_button=0x7f020033;
        public static final int top_right_menu_popup_back=0x7f020034;
        public static final int week_normal=0x7f020035;
        public static final int week_press=0x7f020036;
        public static final int yesterday_normal=0x7f020037;
        public static final int yesterday_press=0x7f020038;
    }
    public static final class id {
        public static final int accountListTitle=0x7f08002f;
        public static final int bidir_sliding_layout=0x7f08000d;
        public static final int body_scrollable_area=0x7f08001f;
        public static final int btnAccountListDelete=0x7f080004;
        public static final int btnCancel=0x7f08000c;
        public static final int btnDiagnosis=0x7f080021;
        public static final int btnExit=0x7f080022;
        public static final int btnFinancial=0x7f080029;
        public static final int btnInventory=0x7f080028;
        public static final int btnLogin=0x7f08000b;
        public static final int btnNewAccount=0x7f080031;
        public static final int btnPurchase=0x7f080026;
        public static final int btnReturnHome=0x7f080012;
        public static final int btnSale=0x7f080027;
        public static final int content=0x7f080010;
        public static final int currentTargetView=0x7f08002a;
        public static final int dashboardInventoryPressure=0x7f080025;
        public static final int dashboardOldStorageRate=0x7f08002e;
        public static final int dashboardPurchaseSalesRate=0x7f08002b;
        public static final int dashboardSalesSKURate=0x7f080023;
        public static final int dashboardSoldOutRate=0x7f080024;
        public static final int detailBottomLayout=0x7f080015;
        public static final int detailDataTable=0x7f080018;
        public static final int detailMiddleLayout=0x7f080016;
        public static final int detailSumLayout=0x7f080019;
        public static final int detailTopLayout=0x7f080011;
        public static final int detailTopMenuLayout=0x7f080017;
        public static final int fillable_area=0x7f08001d;
        public static final int header_scrollable_area=0x7f08001b;
        public static final int left_menu=0x7f08000e;
        public static final int listViewAccountList=0x7f080030;
        public static final int listViewReport=0x7f080033;
        public static final int main_diagnostic=0x7f080036;
        public static final int main_exit=0x7f080037;
        public static final int recentlyTargetView=0x7f08002d;
        public static final int right_menu=0x7f08000f;
        public static final int scrollDataListView=0x7f08002c;
        public static final int tableLayout=0x7f080005;
        public static final int table_body_fixed_column=0x7f08001e;
        public static final int table_body_scrollable_part=0x7f080020;
        public static final int table_header_fixed_part=0x7f08001a;
        public static final int table_header_scrollable_part=0x7f08001c;
        public static final int textViewAccountListName=0x7f080000;
        public static final int textViewAccountListServer=0x7f080001;
        public static final int textViewAccountListSuite=0x7f080002;
        public static final int textViewAccountListUser=0x7f080003;
        public static final int textViewAccountName=0x7f080006;
        public static final int textViewAccountSuite=0x7f080008;
        public static final int textViewDetailTitle=0x7f080013;
        public static final int textViewPassword=0x7f08000a;
        public static final int textViewReportTitle=0x7f080032;
        public static final int textViewServerName=0x7f080007;
        public static final int textViewUsername=0x7f080009;
        public static final int title=0x7f080034;
        public static final int topRightMenuContainer=0x7f080014;
        public static final int value=0x7f080035;
    }
    public static final class layout {
        public static final int account_list_item_layout=0x7f030000;
        public static final int activity_login=0x7f030001;
        public static final int activity_main=0x7f030002;
        public static final int detail_activity=0x7f030003;
        public static final int detail_list_item_layout=0x7f030004;
        public static final int fixed_column_table_layout=0x7f030005;
        public static final int home_buttom_menu_layout=0x7f030006;
        public static final int home_center_layout=0x7f030007;
        public static final int home_left_menu_layout=0x7f030008;
        public static final int home_right_menu_layout=0x7f030009;
        public static final int scrolldata_list_item_layout=0x7f03000a;
    }
    public static final class menu {
        public static final int main_menu=0x7f070000;
    }
    public static final class string {
        public static final int accountChoosen=0x7f05001c;
        public static final int accountname=0x7f050004;
        public static final int accountnamehint=0x7f050009;
        public static final int accountsuite=0x7f050006;
        public static final int accountsuitehint=0x7f05000a;
        public static final int action_settings=0x7f050001;
        public static final int app_name=0x7f050000;
        public static final int btnCancel=0x7f05000c;
        public static final int btnDelAccount=0x7f05001e;
        public static final int btnExit=0x7f050023;
        public static final int btnLogin=0x7f05000b;
        public static final int btnNewAccount=0x7f05001d;
        public static final int diagnosis=0x7f050020;
        public static final int errMsgAccountSuiteIsEmpty=0x7f05000d;
        public static final int errMsgPasswordIsEmpty=0x7f05000f;
        public static final int errMsgUserNameIsEmpty=0x7f05000e;
        public static final int exit=0x7f050021;
        public static final int exitConfirmDialogTitle=0x7f050022;
        public static final int financial=0x7f05001b;
        public static final int hometitle=0x7f050010;
        public static final int inventory=0x7f05001a;
        public static final int inventoryPressure=0x7f050013;
        public static final int loadingData=0x7f050003;
        public static final int loggingIn=0x7f050002;
        public static final int monthlyTarget=0x7f050016;
        public static final int oldStorageRate=0x7f050015;
        public static final int password=0x7f050008;
        public static final int purchase=0x7f050018;
        public static final int purchaseSalesRate=0x7f050014;
        public static final int recentlyTarget=0x7f050017;
        public static final int reportTitle=0x7f05001f;
        public static final int sale=0x7f050019;
        public static final int salesSKURate=0x7f050011;
        public static final int servername=0x7f050005;
        public static final int soldOutRate=0x7f050012;
        public static final int username=0x7f050007;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
    }
}
