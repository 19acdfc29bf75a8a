package hk.com.torvoria.android.lib.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import hk.com.torvoria.android.lib.AbacusActivityHandler;
import hk.com.torvoria.android.lib.ApplicationSetting;
import hk.com.torvoria.android.lib.MediaControllerEx;
import hk.com.torvoria.android.lib.R;
import hk.com.torvoria.android.lib.logic.EBookNativeLogicController;
import hk.com.torvoria.android.lib.logic.MDMLogicController;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The inflated layout must contain every view ID looked up in initializeLayout; the constructors
 * only call the RelativeLayout constructors, so view fields stay null and button maps stay empty
 * until initializeLayout runs.
 */
public class EBookPageView extends RelativeLayout {
	
	/**
	 * SINGLE_PAGE_MODE uses only the main WebView; either split mode also shows the split-pane
	 * WebView and one slider. Once a split mode is set, resizeAllViews switches between the two
	 * split modes by screen shape, picking horizontal when the dp width is at least the dp height.
	 */
	public enum EBookPageMode { SINGLE_PAGE_MODE, HORIZONTIAL_SPLIT_PANE_MODE, VERTICAL_SPLIT_PANE_MODE }
	/**
	 * Chooses which pane's visibility array and hide-toolbar flag checkNativeButtons uses, and
	 * which WebViews the getActive* methods return.
	 */
	public enum EBookActiveMode { MAIN_PAGE_ACTIVE, SPLIT_PANE_ACTIVE }
	/**
	 * Input to setSelectedGroupButtonType; SPLIT_PANE resolves to the horizontal or vertical split
	 * group button depending on the page mode at the time of the call.
	 */
	public enum EBookGroupButtonType { DRAWING, ON_PAGE_RESOURCE, SPLIT_PANE }
	
	/**
	 * A running placement cursor in dp. Each visible button is placed at the current offset and
	 * the offset then grows by that button's width, while hidden buttons do not move it, so
	 * visible buttons pack together. Only nextLeft is used through the left subclass and only
	 * nextRight through the right one.
	 */
	private class NextNativeButtonPosition {
		public int nextLeft;
		public int nextRight;
		private NextNativeButtonPosition() {
			this.nextLeft = 0;
			this.nextRight = 0;
		} 
	}
	
	/**
	 * The two empty subclasses let resetNativeButtonPositions choose the side with instanceof; the
	 * same cursor object is passed through a whole layout pass and returned from each placement
	 * call.
	 */
	private class NextNativeButtonRightPosition extends NextNativeButtonPosition { private NextNativeButtonRightPosition() { super(); } }
	private class NextNativeButtonLeftPosition extends NextNativeButtonPosition { private NextNativeButtonLeftPosition() { super(); } }
	
	/**
	 * Holds the last tools-view position. width and height are either a percentage such as "50%"
	 * or a plain dp number in a string; bottom and right default to -1, which makes
	 * setNativeToolsPosition use top and left instead.
	 */
	private class NativeToolsSetting {
		String width = "";
		String height = "";
		int top = 0;
		int bottom = -1;
		int left = 0;
		int right = -1;
	}
	
	/**
	 * Binds a layout resource ID to an index string. The index is both the position of the
	 * button's flag in a visibility array and the suffix of the JavaScript function name called on
	 * click. A null dim image means the button is hidden when the page marks it not visible; a
	 * non-null one means it stays in place showing the dim image.
	 */
	private class EBookNativeButton {
		
		/**
		 * Set through setButtonActiveStatus; while true the three image getters return the active
		 * image set instead of the normal one.
		 */
		public boolean isActive = false;
		/**
		 * Filled with the view found by androidButtonID during initializeLayout; null before that.
		 */
		public ImageButtonEx imageButton = null;
		
		private final Integer androidButtonID;
		public final String buttonIndex;
		private final Integer offImage, onImage, dimImage;
		/**
		 * When true a click latches the button as selectedButtonID, leaving its on image showing,
		 * instead of acting as a momentary press.
		 */
		public final boolean canSetAlwaysOn;
		/**
		 * When true, the touch and click handlers ignore this button while
		 * MDMLogicController.isStudentSynchronized() returns true.
		 */
		public final boolean requireValidateMDM;
		private final Integer activeOffImage, activeOnImage, activeDimImage;
		
		/**
		 * Leaves all three active images null, so if isActive is set on a button made this way
		 * every image getter returns null while it stays active.
		 */
		public EBookNativeButton(Integer androidButtonID, String buttonIndex, boolean canSetAlwaysOn, boolean requireValidateMDM, Integer offImage, Integer onImage, Integer dimImage) {
			this(androidButtonID, buttonIndex, canSetAlwaysOn, requireValidateMDM, offImage, onImage, dimImage, null, null, null);
		}
		
		public EBookNativeButton(Integer androidButtonID, String buttonIndex, boolean canSetAlwaysOn, boolean requireValidateMDM, 
								 Integer offImage, Integer onImage, Integer dimImage, Integer activeOffImage, Integer activeOnImage, Integer activeDimImage) {
			this.androidButtonID = androidButtonID;
			this.buttonIndex = buttonIndex;
			this.canSetAlwaysOn = canSetAlwaysOn;
			this.requireValidateMDM = requireValidateMDM;
			this.offImage = offImage;
			this.onImage = onImage;
			this.dimImage = dimImage;
			this.activeOffImage = activeOffImage;
			this.activeOnImage = activeOnImage;
			this.activeDimImage = activeDimImage;
		}
		
		/**
		 * Each getter picks the active or normal image by isActive alone, so the displayed image
		 * only changes when a caller sets the image again, as resetButtonsStatus and
		 * checkNativeButtons do.
		 */
		public Integer getOffImage() {
			if (this.isActive) {
				return this.activeOffImage;
			}
			return this.offImage;
		}
		
		public Integer getOnImage() {
			if (this.isActive) {
				return this.activeOnImage;
			}
			return this.onImage;
		}
		
		/**
		 * Callers treat a null result as "hide rather than dim", and compare the button's reported
		 * image resource with this value to decide whether the button is currently disabled.
		 */
		public Integer getDimImage() {
			if (this.isActive) {
				return this.activeDimImage;
			}
			return this.dimImage;
		}
		
	}
	
	/**
	 * Button size in dp; it is multiplied by the display density when applied, so at density 2.0
	 * one button step is 72 px.
	 */
	private static final int BUTTON_WIDTH = 36;
	private static final int BUTTON_HEIGHT = 35;
	/**
	 * Starts at -1 and is only stored and returned by setOrientationMode and getOrientationMode.
	 */
	private int orientationMode = -1;
	
	/**
	 * The expand and collapse buttons are kept out of nativeButtonIDMap, so hideAllToolbarButtons
	 * and checkNativeButtons handle them separately; exactly one of the two is visible whenever
	 * the toolbar is shown.
	 */
	private final EBookNativeButton maxMenuButton = new EBookNativeButton(R.id.buttonMX, "mx", false, false, R.drawable.buttonmx_n, R.drawable.buttonmx_o, null);;
	private final EBookNativeButton minMenuButton = new EBookNativeButton(R.id.buttonMI, "mi", false, false, R.drawable.buttonmi_n, R.drawable.buttonmi_o, null);;
	
	/**
	 * Main and split-pane triples of page, text-search and tools WebViews, looked up in
	 * initializeLayout; the getActive* methods pick one of each pair by currentActiveMode.
	 */
	private WebView eBookPageWebView = null;
	private WebView textSearchWebView = null;
	private WebView toolsWebView = null;
	private WebView splitPaneWebView = null;
	private WebView splitPaneTextSearchWebView = null;
	private WebView splitPaneToolsWebView = null;
	/**
	 * Drag handles for the pane divider; setPageMode shows the horizontal one only in horizontal
	 * split mode and the vertical one only in vertical split mode, and both share
	 * sliderTouchListener.
	 */
	private ImageButtonEx sliderHorizontalImage = null;
	private ImageButtonEx sliderVerticalImage = null;
	private EBookPageMode currentPageMode = EBookPageMode.SINGLE_PAGE_MODE;
	private EBookActiveMode currentActiveMode = EBookActiveMode.MAIN_PAGE_ACTIVE;
	
	private MediaControllerEx mediaControllerEx;
	
	/**
	 * Gap in dp around the divider; resizeAllViews subtracts it once from the main pane and twice
	 * from the split pane while the ratio lies between the two limits.
	 */
	private static final int HALF_SPLIT_BORDER_WIDTH = 1;
	/**
	 * Fraction of the screen width (horizontal split) or height (vertical split) given to the main
	 * page. 1 gives the main page everything; resizeAllViews snaps values below 0.1 to 0 and above
	 * 0.9 to 1.
	 */
	private double splitPaneRatio = 1;
	/**
	 * Ratio limits; at or beyond them the slider is pinned to the screen edge and one pane is
	 * hidden.
	 */
	private final double SMALLEST_RATIO = (double) 1 / (double) 10;
	private final double LARGEST_RATIO = (double) 9 / (double) 10;
	
	/**
	 * Slider sizes in dp, halved when centring a slider on the divider and subtracted when pinning
	 * it to the far edge.
	 */
	private final int SLIDER_HORI_WIDTH = 52;
	private final int SLIDER_HORI_HEIGHT = 32;
	private final int SLIDER_VERT_WIDTH = 32;
	private final int SLIDER_VERT_HEIGHT = 52;
	
	/**
	 * Cursor step in dp for the group border images, narrower than a button step.
	 */
	private final int TOOLBAR_BORDER_WIDTH = 4;
	/**
	 * The six group border images, filled in initializeLayout, so they can be hidden together
	 * before checkNativeButtons shows the ones around the expanded group.
	 */
	private final List<ImageButtonEx> borderImageList = new ArrayList<ImageButtonEx>();

	/**
	 * These match button indexes used in the arrays below: "2" is the index of the button whose ID
	 * is HOME_BUTTON, and 26 is the index of the one toolbar button built with an active image
	 * set.
	 */
	public static final String HOME_BUTTON_INDEX = "2";
	public static final int MDM_BUTTON_INDEX = 26;
	
	/**
	 * Resource ID of the latched button, or -1 when none. Set by clicks on canSetAlwaysOn buttons
	 * and cleared by clearViewingStatus, by clicking the latched button again, and by
	 * setActiveMode for non-drawing tools.
	 */
	private int selectedButtonID = -1;
	/**
	 * False shows the collapsed strip of the expand button plus buttons 0 to 2; true shows every
	 * applicable button and the collapse button.
	 */
	private boolean isShowAllIcons = false;
	/**
	 * Per-pane flags set by setNativeToolsVisible; when the active pane's flag is true,
	 * checkNativeButtons hides the whole toolbar.
	 */
	private boolean isMainViewHideToolbar = false;
	private boolean isSplitPaneViewHideToolbar = false;
	
	/**
	 * The R.id constants are compared with clicked IDs and selectedButtonID; the *_INDEX constants
	 * are positions in the visibility arrays and keys of nativeButtonIndexMap, and each matches
	 * the number in its ID name.
	 */
	private final int NEXT_BUTTON = R.id.button0, PREV_BUTTON = R.id.button1, HOME_BUTTON = R.id.button2;
	private final int HIGHLIGHT_BUTTON = R.id.button14, PEN_BUTTON = R.id.button13, RUBBER_BUTTON = R.id.button12;
	private final int SHOW_CANVAS_IMAGE_BUTTON = R.id.button24, SHOW_CANVAS_IMAGE_BUTTON_INDEX = 24, 
			  HIDE_CANVAS_IMAGE_BUTTON = R.id.button25, HIDE_CANVAS_IMAGE_BUTTON_INDEX = 25,
			  TEXT_SEARCH_BUTTON = R.id.button20,
			  SHOW_SPREAD_PAGE_BUTTON = R.id.button21, SHOW_SPREAD_PAGE_BUTTON_INDEX = 21, 
			  HIDE_SPREAD_PAGE_BUTTON = R.id.button22, HIDE_SPREAD_PAGE_BUTTON_INDEX = 22,
			  ZOOM_BUTTON = R.id.button23;
	
	/**
	 * One "true" or "false" string per button index, parsed with Boolean.parseBoolean so any other
	 * text counts as false. Indexes past the end count as not visible, which is the case for every
	 * index until setNativeButtonsVisible fills the array.
	 */
	private String[] visibleButtonsArray = new String[0];
	private String[] splitPaneVisibleButtonsArray = new String[0];
	
	/**
	 * Background and border shadow views behind the toolbar, sized in checkNativeButtons and
	 * resizeAllViews to the collapsed 144 dp strip or to the full width.
	 */
	private View menuBackgroundShadow = null;
	private View menuHoriBorderShadow = null;
	private View menuVertBorderLeftShadow = null;
	
	private AbacusActivityHandler abacusActivityHandler = null;
	private Context currentContext = null;
	/**
	 * When false, TouchListener passes no event with two or more pointers to the gesture detector,
	 * and setMultipleTouchEnable turns off the calling WebView's built-in zoom controls.
	 */
	private boolean enableMultipleTouch = true;
	
	// Group button navigation
	private EBookNativeButton currentDisplayingGroupButton = null;
	/**
	 * Border images drawn on both sides of a group's child buttons while that group is expanded or
	 * while no group is set.
	 */
	private ImageButtonEx drawingBorderLeftImage = null;
	private ImageButtonEx drawingBorderRightImage = null;
	
	// [Main Group Button] Drawing
	private final EBookNativeButton drawingGroupNativeButton = new EBookNativeButton(R.id.buttongrpdrawing, "grpdrawing", false, false, R.drawable.buttongrpdrawing_n, R.drawable.buttongrpdrawing_o, R.drawable.buttongrpdrawing_d);
	/**
	 * Children of the drawing group, with IDs HIGHLIGHT_BUTTON, PEN_BUTTON and RUBBER_BUTTON. All
	 * three latch, and isDrawingToolSelected scans this array to decide whether a drawing tool is
	 * selected.
	 */
	private final EBookNativeButton[] drawingImageIndexArray = {
															new EBookNativeButton(R.id.button14, "14", true, false, R.drawable.button14_n, R.drawable.button14_o, null),
															new EBookNativeButton(R.id.button13, "13", true, false, R.drawable.button13_n, R.drawable.button13_o, null),
															new EBookNativeButton(R.id.button12, "12", true, false, R.drawable.button12_n, R.drawable.button12_o, null)
	};
	
	// [Main Group Button] Page / Resources
	private ImageButtonEx onPageResourceBorderLeftImage = null;
	/**
	 * Right border of the page-resource group; its children below are indexes 11, 19 and 10, of
	 * which only 19 latches.
	 */
	private ImageButtonEx onPageResourceBorderRightImage = null;
	private final EBookNativeButton onPageResourceGroupNativeButton = new EBookNativeButton(R.id.buttongrppage, "grpPage", false, false, R.drawable.buttongrppage_n, R.drawable.buttongrppage_o, R.drawable.buttongrppage_d);
	/**
	 * Listed in the order they are laid out when the group is expanded.
	 */
	private final EBookNativeButton[] onPageResourceImageIndexArray = {
																	new EBookNativeButton(R.id.button11, "11", false, false, R.drawable.button11_n, R.drawable.button11_o, null),
																	new EBookNativeButton(R.id.button19, "19", true, false, R.drawable.button19_n, R.drawable.button19_o, null),
																	new EBookNativeButton(R.id.button10, "10", false, false, R.drawable.button10_n, R.drawable.button10_o, null)
	};
	
	// [Main Group Button] Invisible
	private final EBookNativeButton invisibleGroupNativeButton = new EBookNativeButton(R.id.buttongrpinvisible, "grpinvisible", false, false, R.drawable.buttongrpsplit_n, R.drawable.buttongrpsplit_o, null);
	
	// [Special Button]
	private final EBookNativeButton[] specialButtonsIndexArray = {
																new EBookNativeButton(R.id.button21, "21", false, true, R.drawable.button21_n, R.drawable.button21_o, R.drawable.button21_d),
																new EBookNativeButton(R.id.button22, "22", false, true, R.drawable.button22_n, R.drawable.button22_o, null),
																new EBookNativeButton(R.id.button24, "24", false, false, R.drawable.button24_n, R.drawable.button24_o, null),
																new EBookNativeButton(R.id.button25, "25", false, false, R.drawable.button25_n, R.drawable.button25_o, null)
	};
	
	// [Main Group Button] Split Pane
	private ImageButtonEx splitPaneBorderLeftImage = null;
	private ImageButtonEx splitPaneBorderRightImage = null;
	/**
	 * The horizontal and vertical split group buttons share the same starting margin because
	 * checkNativeButtons shows at most the one matching the current split mode.
	 */
	private final EBookNativeButton splitPaneHoriGroupNativeButton = new EBookNativeButton(R.id.buttongrpsplit, "grpsplit", false, false, R.drawable.buttongrpsplit_n, R.drawable.buttongrpsplit_o, null);
	private final EBookNativeButton splitPaneVertGroupNativeButton = new EBookNativeButton(R.id.buttongrpsplitvert, "grpsplitvert", false, false, R.drawable.buttongrpsplitvert_n, R.drawable.buttongrpsplitvert_o, null);
	/**
	 * Pane selector buttons: left and right in horizontal split, top and bottom in vertical split,
	 * with the on image marking the active pane; the two close buttons send the home action with a
	 * true argument to the split pane.
	 */
	private final EBookNativeButton splitPaneTopNativeButton = new EBookNativeButton(R.id.buttonsplittop, "splittop", false, false, R.drawable.buttonsplittop_n, R.drawable.buttonsplittop_o, null);
	private final EBookNativeButton splitPaneBottomNativeButton = new EBookNativeButton(R.id.buttonsplitbottom, "splitbottom", false, false, R.drawable.buttonsplitbottom_n, R.drawable.buttonsplitbottom_o, null);
	private final EBookNativeButton splitPaneLeftNativeButton = new EBookNativeButton(R.id.buttonsplitleft, "splitleft", false, false, R.drawable.buttonsplitleft_n, R.drawable.buttonsplitleft_o, null);
	private final EBookNativeButton splitPaneRightNativeButton = new EBookNativeButton(R.id.buttonsplitright, "splitright", false, false, R.drawable.buttonsplitright_n, R.drawable.buttonsplitright_o, null);
	private final EBookNativeButton splitPaneCloseHoriNativeButton = new EBookNativeButton(R.id.buttonsplithoriclose, "splithoriclose", false, false, R.drawable.buttonsplitclose_n, R.drawable.buttonsplitclose_o, null);
	private final EBookNativeButton splitPaneCloseVertNativeButton = new EBookNativeButton(R.id.buttonsplitvertclose, "splitvertclose", false, false, R.drawable.buttonsplitvclose_n, R.drawable.buttonsplitvclose_o, null);
	/**
	 * Keyed by resource ID so the shared split-pane touch and click handlers can find the button
	 * from the view's ID.
	 */
	private final HashMap<Integer, EBookNativeButton> splitPaneButtonMap = new HashMap<Integer, EBookNativeButton>();
	
	// Middle right-most toolbar buttons ID
	private final EBookNativeButton[] rightToolbarImageIndexArray = { 
												new EBookNativeButton(R.id.button0, "0", false, true, R.drawable.button0_n, R.drawable.button0_o, R.drawable.button0_d),
												new EBookNativeButton(R.id.button1, "1", false, true, R.drawable.button1_n, R.drawable.button1_o, R.drawable.button1_d),
												new EBookNativeButton(R.id.button2, "2", false, true, R.drawable.button2_n, R.drawable.button2_o, null),
												new EBookNativeButton(R.id.button3, "3", true, true, R.drawable.button3_n, R.drawable.button3_o, null),
												new EBookNativeButton(R.id.button4, "4", true, true, R.drawable.button4_n,R.drawable.button4_o, null),
												new EBookNativeButton(R.id.button5, "5", true, true, R.drawable.button5_n, R.drawable.button5_o, R.drawable.button5_d),
												new EBookNativeButton(R.id.button17, "17", true, true, R.drawable.button17_n, R.drawable.button17_o, null),
												new EBookNativeButton(R.id.button20, "20", true, true, R.drawable.button20_n, R.drawable.button20_o, null),
												new EBookNativeButton(R.id.button26, "26", false, true, R.drawable.button26_n, R.drawable.button26_o, null, R.drawable.button26_active_n, R.drawable.button26_active_o, null)
	};
	
	// For mobile, these buttons are always hidden by this local definition.
	private final EBookNativeButton[] mobileForceHideButtonIndexArray = {
																		new EBookNativeButton(R.id.button6, "6", false, true, R.drawable.button6_n, R.drawable.button6_o, null),
																		new EBookNativeButton(R.id.button7, "7", false, true, R.drawable.button7_n, R.drawable.button7_o, null),
																		new EBookNativeButton(R.id.button8, "8", false, true, R.drawable.button8_n, R.drawable.button8_o, null),
																		new EBookNativeButton(R.id.button9, "9", false, true, R.drawable.button9_n, R.drawable.button9_o, null),
																		new EBookNativeButton(R.id.button15, "15", false, true, R.drawable.button15_n, R.drawable.button15_o, null),
																		new EBookNativeButton(R.id.button16, "16", false, true, R.drawable.button16_n, R.drawable.button16_o, null),
																		new EBookNativeButton(R.id.button18, "18", false, true, R.drawable.button18_n, R.drawable.button18_o, null),
																		new EBookNativeButton(R.id.button23, "23", false, true, R.drawable.button23_n, R.drawable.button23_o, null) // Zoom
	};
	/**
	 * The invisible group's ID is added to mobileForceHideMap together with the force-hidden
	 * native buttons.
	 */
	private final Integer[] mobileForceHideGroupButtonIndexArray = {
																	R.id.buttongrpinvisible
	};
	/**
	 * IDs that checkNativeButtonStatus always hides, whatever the visibility array says.
	 */
	private final HashSet<Integer> mobileForceHideMap = new HashSet<Integer>();
	
	/**
	 * nativeButtonIDMap is keyed by resource ID and nativeButtonIndexMap by the integer parsed
	 * from buttonIndex; both hold the right toolbar, special, drawing, page-resource and
	 * force-hidden buttons. groupNativeButtonMap holds the five group buttons.
	 */
	private final HashMap<Integer, EBookNativeButton> nativeButtonIDMap = new HashMap<Integer, EBookNativeButton>();
	private final HashMap<Integer, EBookNativeButton> nativeButtonIndexMap = new HashMap<Integer, EBookNativeButton>();
	private final HashMap<Integer, EBookNativeButton> groupNativeButtonMap = new HashMap<Integer, EBookNativeButton>();
	
	/**
	 * Null until the public setNativeToolsPosition runs; resizeAllViews reapplies it to visible
	 * tools views and skips them while it is null.
	 */
	private NativeToolsSetting nativeToolsSetting = null;
	
	/**
	 * No setup happens in any constructor; the owner must call initializeLayout after the view
	 * hierarchy is available.
	 */
	public EBookPageView(Context context) {
		super(context);
	}
	
	public EBookPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public EBookPageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Order matters here: the WebViews are configured first, then buttons are wired and registered
	 * in the maps, and only then does hideAllToolbarButtons run, because it iterates those maps.
	 * borderImageList is appended to without being cleared, unlike mobileForceHideMap.
	 */
	public void initializeLayout(Context context, AbacusActivityHandler currentActivity) {
		this.abacusActivityHandler = currentActivity;
		this.currentContext = context;
		this.eBookPageWebView = (WebView) findViewById(R.id.eBookPageWebView);
		// Page and text-search WebViews are zoomable with an opaque background; the two tools
		// WebViews get zoom off and a transparent background so they can overlay the page.
		this.resetWebViewSetting(eBookPageWebView, true, false);
		
		this.textSearchWebView = (WebView) findViewById(R.id.textSearchWebView);
		this.textSearchWebView.setVisibility(View.INVISIBLE);
		this.resetWebViewSetting(textSearchWebView, true, false);
		
		this.toolsWebView = (WebView) findViewById(R.id.toolsWebView);
		this.toolsWebView.setVisibility(View.INVISIBLE);
		this.resetWebViewSetting(toolsWebView, false, true);
		
		this.splitPaneWebView = (WebView) findViewById(R.id.splitPaneWebView);
		this.splitPaneWebView.setVisibility(View.INVISIBLE);
		this.resetWebViewSetting(splitPaneWebView, true, false);
		
		this.splitPaneTextSearchWebView = (WebView) findViewById(R.id.splitPaneTextSearchWebView);
		this.splitPaneTextSearchWebView.setVisibility(View.INVISIBLE);
		this.resetWebViewSetting(splitPaneTextSearchWebView, true, false);
		
		this.splitPaneToolsWebView = (WebView) findViewById(R.id.splitPaneToolsWebView);
		this.splitPaneToolsWebView.setVisibility(View.INVISIBLE);
		this.resetWebViewSetting(splitPaneToolsWebView, false, true);
		
		// The force-hidden buttons get their imageButton here and again in createNativeButton
		// further down, which also attaches their listeners.
		this.mobileForceHideMap.clear();
		for (EBookNativeButton button : this.mobileForceHideButtonIndexArray) {
			button.imageButton = (ImageButtonEx) findViewById(button.androidButtonID);
			this.mobileForceHideMap.add(button.androidButtonID);
		}
		for (Integer buttonID : this.mobileForceHideGroupButtonIndexArray) {
			this.mobileForceHideMap.add(buttonID);
		}
		
		// Maximize and minimize menu button
		ImageButtonEx maxMenuImageButton = (ImageButtonEx) findViewById(R.id.buttonMX);
		// Both menu buttons are kept out of the button maps, so their listeners read the field
		// objects directly.
		maxMenuImageButton.setImageResource(R.drawable.buttonmx_n);
		// Press feedback only: ACTION_DOWN shows the on image and ACTION_UP restores the off image
		// unless this button is the latched one. Returning false leaves the event to the click
		// listener, and any exception is swallowed.
		maxMenuImageButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						EBookPageView.this.maxMenuButton.imageButton.setImageResource(EBookPageView.this.maxMenuButton.getOnImage());
					}
					else if (event.getAction() == MotionEvent.ACTION_UP && EBookPageView.this.selectedButtonID != EBookPageView.this.maxMenuButton.androidButtonID) {
						EBookPageView.this.maxMenuButton.imageButton.setImageResource(EBookPageView.this.maxMenuButton.getOffImage());
					}
				} catch (Exception e) { }
				
				return false;
			}
		});
		// Expanding sets the flag before the redraw so checkNativeButtons lays out the full
		// toolbar and swaps the expand button for the collapse button.
		maxMenuImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EBookPageView.this.isShowAllIcons = true;
				EBookPageView.this.checkNativeButtons();
			}
		});
		this.maxMenuButton.imageButton = maxMenuImageButton;
		
		ImageButtonEx minMenuImageButton = (ImageButtonEx) findViewById(R.id.buttonMI);
		minMenuImageButton.setImageResource(R.drawable.buttonmi_n);
		minMenuImageButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						EBookPageView.this.minMenuButton.imageButton.setImageResource(EBookPageView.this.minMenuButton.getOnImage());
					}
					else if (event.getAction() == MotionEvent.ACTION_UP && EBookPageView.this.selectedButtonID != EBookPageView.this.minMenuButton.androidButtonID) {
						EBookPageView.this.minMenuButton.imageButton.setImageResource(EBookPageView.this.minMenuButton.getOffImage());
					}
				} catch (Exception e) { }
				
				return false;
			}
		});
		// Collapsing hides every button with index 3 or more, the group buttons and the split
		// buttons on the next checkNativeButtons pass.
		minMenuImageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EBookPageView.this.isShowAllIcons = false;
				EBookPageView.this.checkNativeButtons();
			}
		});
		this.minMenuButton.imageButton = minMenuImageButton;
		
		// Menu background and border shadow setting
		this.menuBackgroundShadow = findViewById(R.id.menuBgView);
		// The shadows start with zero width or height and are sized when checkNativeButtons first
		// shows the toolbar.
		ViewGroup.LayoutParams params = this.menuBackgroundShadow.getLayoutParams();
		params.width = 0;
		params.height = 0;
		this.menuBackgroundShadow.setLayoutParams(params);
		
		this.menuHoriBorderShadow = findViewById(R.id.menuhoribordershadow);
		params = this.menuHoriBorderShadow.getLayoutParams();
		params.width = 0;
		this.menuHoriBorderShadow.setLayoutParams(params);
		
		this.menuVertBorderLeftShadow = findViewById(R.id.menuvertborderleftshadow);
		params = this.menuVertBorderLeftShadow.getLayoutParams();
		params.height = 0;
		this.menuVertBorderLeftShadow.setLayoutParams(params);
		
		// Group button image setting initialization
		this.drawingBorderLeftImage = (ImageButtonEx) findViewById(R.id.drawingborderleftimage);
		// All six border images are collected so later passes can hide them in one loop.
		this.drawingBorderRightImage = (ImageButtonEx) findViewById(R.id.drawingborderrightimage);
		this.onPageResourceBorderLeftImage = (ImageButtonEx) findViewById(R.id.onpageresourceborderleftimage);
		this.onPageResourceBorderRightImage = (ImageButtonEx) findViewById(R.id.onpageresourceborderrightimage);
		this.splitPaneBorderLeftImage = (ImageButtonEx) findViewById(R.id.splitpaneborderleftimage);
		this.splitPaneBorderRightImage = (ImageButtonEx) findViewById(R.id.splitpaneborderrightimage);
		this.borderImageList.add(this.drawingBorderLeftImage);
		this.borderImageList.add(this.drawingBorderRightImage);
		this.borderImageList.add(this.onPageResourceBorderLeftImage);
		this.borderImageList.add(this.onPageResourceBorderRightImage);
		this.borderImageList.add(this.splitPaneBorderLeftImage);
		this.borderImageList.add(this.splitPaneBorderRightImage);
		
		// Converts the dp constants to pixels in the placement loops below.
		final float density = this.getResources().getDisplayMetrics().density;
		
		// Drawing group child image positions
		this.createGroupNativeButton(this.drawingGroupNativeButton);
		// Each group button is registered before its position is set, because the group touch and
		// click handlers look buttons up in this map by view ID.
		this.groupNativeButtonMap.put(R.id.buttongrpdrawing, this.drawingGroupNativeButton);
		RelativeLayout.LayoutParams drawingGroupParams = (RelativeLayout.LayoutParams) this.drawingGroupNativeButton.imageButton.getLayoutParams();
		// These starting margins are replaced by resetLeftNativeButtonPositions whenever
		// checkNativeButtons shows the button.
		drawingGroupParams.leftMargin = 0;
		drawingGroupParams.bottomMargin = 0;
		this.drawingGroupNativeButton.imageButton.setLayoutParams(drawingGroupParams);
		
		// Page group child image positions
		this.createGroupNativeButton(this.onPageResourceGroupNativeButton);
		this.groupNativeButtonMap.put(R.id.buttongrppage, this.onPageResourceGroupNativeButton);
		RelativeLayout.LayoutParams pageGroupParams = (RelativeLayout.LayoutParams) this.onPageResourceGroupNativeButton.imageButton.getLayoutParams();
		pageGroupParams.leftMargin = BUTTON_WIDTH * 1;
		pageGroupParams.bottomMargin = 0;
		this.onPageResourceGroupNativeButton.imageButton.setLayoutParams(pageGroupParams);
		
		// Split pane group child image positions
		this.createGroupNativeButton(this.splitPaneHoriGroupNativeButton);
		this.groupNativeButtonMap.put(R.id.buttongrpsplit, this.splitPaneHoriGroupNativeButton);
		RelativeLayout.LayoutParams splitHoriGroupParams = (RelativeLayout.LayoutParams) this.splitPaneHoriGroupNativeButton.imageButton.getLayoutParams();
		splitHoriGroupParams.leftMargin = BUTTON_WIDTH * 3;
		splitHoriGroupParams.bottomMargin = 0;
		this.splitPaneHoriGroupNativeButton.imageButton.setLayoutParams(splitHoriGroupParams);
		
		this.createGroupNativeButton(this.splitPaneVertGroupNativeButton);
		this.groupNativeButtonMap.put(R.id.buttongrpsplitvert, this.splitPaneVertGroupNativeButton);
		RelativeLayout.LayoutParams splitVertGroupParams = (RelativeLayout.LayoutParams) this.splitPaneVertGroupNativeButton.imageButton.getLayoutParams();
		splitVertGroupParams.leftMargin = BUTTON_WIDTH * 3;
		splitVertGroupParams.bottomMargin = 0;
		this.splitPaneVertGroupNativeButton.imageButton.setLayoutParams(splitVertGroupParams);
		
		// Invisible group child image positions
		this.createGroupNativeButton(this.invisibleGroupNativeButton);
		this.groupNativeButtonMap.put(R.id.buttongrpinvisible, this.invisibleGroupNativeButton);
		
		// Split pane button image positions
		this.createSplitPaneNativeButton(this.splitPaneTopNativeButton);
		// Split-pane buttons start invisible with their off image; checkNativeButtons decides
		// their visibility from the page mode and the expanded group.
		this.splitPaneButtonMap.put(R.id.buttonsplittop, this.splitPaneTopNativeButton);
		this.createSplitPaneNativeButton(this.splitPaneBottomNativeButton);
		this.splitPaneButtonMap.put(R.id.buttonsplitbottom, this.splitPaneBottomNativeButton);
		this.createSplitPaneNativeButton(this.splitPaneLeftNativeButton);
		this.splitPaneButtonMap.put(R.id.buttonsplitleft, this.splitPaneLeftNativeButton);
		this.createSplitPaneNativeButton(this.splitPaneRightNativeButton);
		this.splitPaneButtonMap.put(R.id.buttonsplitright, this.splitPaneRightNativeButton);
		this.createSplitPaneNativeButton(this.splitPaneCloseHoriNativeButton);
		this.splitPaneButtonMap.put(R.id.buttonsplithoriclose, this.splitPaneCloseHoriNativeButton);
		this.createSplitPaneNativeButton(this.splitPaneCloseVertNativeButton);
		this.splitPaneButtonMap.put(R.id.buttonsplitvertclose, this.splitPaneCloseVertNativeButton);
		
		// The right cursor starts one button width in, leaving room for the expand or collapse
		// button at the right edge. Traced: button 0 gets a right margin of 36 dp, button 1 72 dp,
		// and the ninth entry, button 26, 324 dp, each times density.
		int nextRight = 0 + BUTTON_WIDTH;
		for (EBookNativeButton nativeButton : this.rightToolbarImageIndexArray) {
			this.createNativeButton(nativeButton);
			this.nativeButtonIDMap.put(nativeButton.androidButtonID, nativeButton);
			this.nativeButtonIndexMap.put(Integer.valueOf(nativeButton.buttonIndex), nativeButton);
			
			RelativeLayout.LayoutParams buttonParams = (RelativeLayout.LayoutParams) nativeButton.imageButton.getLayoutParams();
			buttonParams.rightMargin = (int) (nextRight * density);
			buttonParams.bottomMargin = 0;
			nativeButton.imageButton.setLayoutParams(buttonParams);
			nextRight += BUTTON_WIDTH;
		}
		
		// The special, drawing and page-resource buttons share one left cursor: the four special
		// buttons start at 0, 36, 72 and 108 dp and the drawing buttons continue from 144 dp.
		// checkNativeButtons later recomputes these positions.
		int nextLeft = 0;
		for (EBookNativeButton nativeButton : this.specialButtonsIndexArray) {
			this.createNativeButton(nativeButton);
			this.nativeButtonIDMap.put(nativeButton.androidButtonID, nativeButton);
			this.nativeButtonIndexMap.put(Integer.valueOf(nativeButton.buttonIndex), nativeButton);
			
			RelativeLayout.LayoutParams buttonParams = (RelativeLayout.LayoutParams) nativeButton.imageButton.getLayoutParams();
			buttonParams.leftMargin = (int) (nextLeft * density);
			buttonParams.bottomMargin = 0;
			nativeButton.imageButton.setLayoutParams(buttonParams);
			nextLeft += BUTTON_WIDTH;
		}
		
		for (EBookNativeButton nativeButton : this.drawingImageIndexArray) {
			this.createNativeButton(nativeButton);
			this.nativeButtonIDMap.put(nativeButton.androidButtonID, nativeButton);
			this.nativeButtonIndexMap.put(Integer.valueOf(nativeButton.buttonIndex), nativeButton);
			
			RelativeLayout.LayoutParams buttonParams = (RelativeLayout.LayoutParams) nativeButton.imageButton.getLayoutParams();
			buttonParams.leftMargin = (int) (nextLeft * density);
			buttonParams.bottomMargin = 0;
			nativeButton.imageButton.setLayoutParams(buttonParams);
			nextLeft += BUTTON_WIDTH;
		}
		
		for (EBookNativeButton nativeButton : this.onPageResourceImageIndexArray) {
			this.createNativeButton(nativeButton);
			this.nativeButtonIDMap.put(nativeButton.androidButtonID, nativeButton);
			this.nativeButtonIndexMap.put(Integer.valueOf(nativeButton.buttonIndex), nativeButton);
			
			RelativeLayout.LayoutParams buttonParams = (RelativeLayout.LayoutParams) nativeButton.imageButton.getLayoutParams();
			buttonParams.leftMargin = (int) (nextLeft * density);
			buttonParams.bottomMargin = 0;
			nativeButton.imageButton.setLayoutParams(buttonParams);
			nextLeft += BUTTON_WIDTH;
		}
		
		// Force-hidden buttons get listeners and map entries but no position, since
		// checkNativeButtonStatus never shows them.
		for (EBookNativeButton nativeButton : this.mobileForceHideButtonIndexArray) {
			this.createNativeButton(nativeButton);
			this.nativeButtonIDMap.put(nativeButton.androidButtonID, nativeButton);
			this.nativeButtonIndexMap.put(Integer.valueOf(nativeButton.buttonIndex), nativeButton);
		}
		
		// Reset all toolbars button visibility
		this.hideAllToolbarButtons();
		
		// Slider button setting
		this.sliderHorizontalImage = (ImageButtonEx) findViewById(R.id.buttonsliderhori);
		// Sliders start hidden; setPageMode shows the one matching a split mode.
		this.sliderHorizontalImage.setVisibility(View.INVISIBLE);
		this.sliderHorizontalImage.setOnTouchListener(this.sliderTouchListener);
		
		this.sliderVerticalImage = (ImageButtonEx) findViewById(R.id.buttonslidervert);
		this.sliderVerticalImage.setVisibility(View.INVISIBLE);
		this.sliderVerticalImage.setOnTouchListener(this.sliderTouchListener);
		
		// Set touch listener and gesture in view
		this.eBookPageWebView.setOnTouchListener(new TouchListener(this.eBookPageWebView, new GestureDetector(this.currentContext, new GestureListener(this.eBookPageWebView))));
		// Each page WebView gets its own TouchListener and GestureListener bound to that WebView,
		// so a gesture acts on the pane that was touched.
		this.splitPaneWebView.setOnTouchListener(new TouchListener(this.splitPaneWebView, new GestureDetector(this.currentContext, new GestureListener(this.splitPaneWebView))));
		
		// The media controller is anchored to the audio view in this layout; the
		// setMediaController* methods below only delegate to it.
		this.mediaControllerEx = new MediaControllerEx(this.currentContext);
		
		this.mediaControllerEx.setAnchorView(findViewById(R.id.eBookPageAudioView));
	}
	
	/**
	 * The flag is stored at once and the zoom-control change is posted through the activity's UI
	 * handler; the runnable reads the field when it runs, so the last value set before then is the
	 * one applied.
	 */
	public void setMultipleTouchEnable(final WebView caller, boolean enable) {
		this.enableMultipleTouch = enable;
		this.abacusActivityHandler.getUIHandler().post(new Runnable() {
			
			@Override
			public void run() {
				caller.getSettings().setBuiltInZoomControls(EBookPageView.this.enableMultipleTouch);
			}
		});
	}
	
	public void setMediaControllerCloseButtonActionListener(MediaControllerEx.EventAction closeEventAction) {
		this.mediaControllerEx.setCloseButtonActionListener(closeEventAction);
	}
	
	public void setMediaControllerAudioFile(String mp3Path) throws Exception {
		this.mediaControllerEx.setAudioFile(mp3Path);
	}
	
	/**
	 * true shows the controller and false calls hideFromView on it.
	 */
	public void setMediaControllerVisible(boolean b) {
		if (b) {
			this.mediaControllerEx.show();
		}
		else {
			this.mediaControllerEx.hideFromView();
		}
	}
	
	public MediaControllerEx getMediaControllerEx() {
		return this.mediaControllerEx;
	}
	
	/**
	 * Drag handler for both sliders. Only single-pointer events are handled; events with more
	 * pointers return false so they are not consumed.
	 */
	private final View.OnTouchListener sliderTouchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean consumed = true;
			
			if (event.getPointerCount() == 1) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_MOVE:
						// Raw coordinates are screen-based, so the ratio is taken against the full
						// screen width or height from the display metrics.
						final DisplayMetrics metrics = getResources().getDisplayMetrics();
						if (EBookPageView.this.currentPageMode == EBookPageMode.HORIZONTIAL_SPLIT_PANE_MODE) {
							int newX = (int) event.getRawX();
							// Divides with two decimals rounded half up. Traced: raw X 540 on a
							// 1080 px wide screen gives 0.50, and raw X 100 gives 100/1080 =
							// 0.0926, rounded to 0.09, which resizeAllViews then snaps to 0.
							EBookPageView.this.splitPaneRatio = new BigDecimal(newX).divide(new BigDecimal(metrics.widthPixels), 2, RoundingMode.HALF_UP).doubleValue();
							// During the drag the resize callbacks run at once, keeping the panes
							// in step with the finger.
							EBookPageView.this.resizeAllViews(false, true);
						}
						else if (EBookPageView.this.currentPageMode == EBookPageMode.VERTICAL_SPLIT_PANE_MODE) {
							int newY = (int) event.getRawY();
							EBookPageView.this.splitPaneRatio = new BigDecimal(newY).divide(new BigDecimal(metrics.heightPixels), 2, RoundingMode.HALF_UP).doubleValue();
							EBookPageView.this.resizeAllViews(false, true);
						}
						break;
						
					case MotionEvent.ACTION_UP:
						// On release the layout is applied again and the resize callbacks are
						// deferred by 100 ms through executeWithDelay.
						EBookPageView.this.resizeAllViews(true, true);
						break;
				}
			}
			else {
				consumed = false;
			}
			
			return consumed;
		}
	};
	
	/**
	 * Works in dp from the screen metrics: it re-picks the split orientation, snaps the ratio,
	 * sizes both panes and the slider, resets the search views and toolbar shadow, then notifies
	 * the activity handler for each visible view. requireDelay defers only that notification.
	 */
	public void resizeAllViews(boolean requireDelay, boolean checkNativeButtons) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Integer dp; for example 1080 px at density 2.625 gives 411 dp.
		int width = (int) (metrics.widthPixels / metrics.density);
		int height = (int) (metrics.heightPixels / metrics.density);
		final float density = getResources().getDisplayMetrics().density;
		
		// Only an existing split mode is switched between horizontal and vertical here;
		// single-page mode is left alone. setPageMode does nothing when the mode is unchanged.
		if (this.currentPageMode != EBookPageMode.SINGLE_PAGE_MODE) {
			if (width >= height) {
				// Horizontal split view
				setPageMode(EBookPageMode.HORIZONTIAL_SPLIT_PANE_MODE, checkNativeButtons);
			}
			else {
				// Vertical split view
				setPageMode(EBookPageMode.VERTICAL_SPLIT_PANE_MODE, checkNativeButtons);
			}
		}
		
		// Evaluated before the snapping below, so a ratio of 0.05 yields no border and is then
		// snapped to 0; only ratios from 0.1 to 0.9 keep the 1 dp gap.
		final int borderWidth = (this.splitPaneRatio >= SMALLEST_RATIO && this.splitPaneRatio <= LARGEST_RATIO) ? HALF_SPLIT_BORDER_WIDTH : 0;
		
		if (this.currentPageMode != EBookPageMode.SINGLE_PAGE_MODE) {
			// Set webview visible true (In case if the ratio is less than the smallest ratio, the visibility should be set INVISIBLE)
			if (this.splitPaneRatio >= SMALLEST_RATIO) {
				// With a ratio of at least 0.1 the main page is shown; below that it is hidden and
				// the ratio becomes 0, giving the split pane the whole screen.
				this.eBookPageWebView.setVisibility(View.VISIBLE);
			}
			else {
				this.splitPaneRatio = 0;
				this.eBookPageWebView.setVisibility(View.INVISIBLE);
			}
			// Symmetric on the other side: above 0.9 the ratio becomes 1 and the split pane is
			// hidden, so 0.95 gives the main page the full width.
			if (this.splitPaneRatio <= LARGEST_RATIO) {
				this.splitPaneWebView.setVisibility(View.VISIBLE);
			}
			else {
				this.splitPaneRatio = 1;
				this.splitPaneWebView.setVisibility(View.INVISIBLE);
			}
		}
		
		switch (this.currentPageMode) {
			case HORIZONTIAL_SPLIT_PANE_MODE: {
				// Traced for width 800 dp, ratio 0.5, border 1: ratioWidth is 400, the main pane
				// gets 399 dp and the split pane 800 - 400 - 2 = 398 dp, each multiplied by
				// density.
				final int ratioWidth = (int) (this.splitPaneRatio * width);
				RelativeLayout.LayoutParams eBookViewParams = (RelativeLayout.LayoutParams) eBookPageWebView.getLayoutParams();
				eBookViewParams.width = (int) ((ratioWidth - borderWidth) * density);
				eBookViewParams.height = (int) (height * density);
				eBookPageWebView.setLayoutParams(eBookViewParams);
				
				RelativeLayout.LayoutParams splitViewParams = (RelativeLayout.LayoutParams) splitPaneWebView.getLayoutParams();
				splitViewParams.width = (int) ((width - ratioWidth - (borderWidth * 2)) * density);
				splitViewParams.height = (int) (height * density);
				splitPaneWebView.setLayoutParams(splitViewParams);
				
				// Reset the slider images position
				RelativeLayout.LayoutParams sliderParams = (RelativeLayout.LayoutParams) this.sliderHorizontalImage.getLayoutParams();
				// Centres the horizontal slider vertically with integer division; a height of 600
				// dp gives (600 - 32) / 2 = 284 dp.
				sliderParams.topMargin = (int) (((height - SLIDER_HORI_HEIGHT) / 2) * density);
				// At the limits the slider is pinned to the left or right screen edge so it stays
				// grabbable; between them it is centred on the divider at ratioWidth - 26 dp.
				if (this.splitPaneRatio <= SMALLEST_RATIO) {
					sliderParams.leftMargin = 0;
				}
				else if (this.splitPaneRatio >= LARGEST_RATIO) {
					sliderParams.leftMargin = (int) ((width - SLIDER_HORI_WIDTH) * density);
				}
				else {
					sliderParams.leftMargin = (int) ((ratioWidth - (SLIDER_HORI_WIDTH / 2)) * density);
				}
				this.sliderHorizontalImage.setLayoutParams(sliderParams);
				
				break;
			}
			case VERTICAL_SPLIT_PANE_MODE: {
				// The vertical split mirrors the horizontal one, with the ratio applied to the
				// height and the slider centred horizontally.
				int ratioHeight = (int) (this.splitPaneRatio * height);
				RelativeLayout.LayoutParams eBookViewParams = (RelativeLayout.LayoutParams) eBookPageWebView.getLayoutParams();
				eBookViewParams.width = (int) (width * density);
				eBookViewParams.height = (int) ((ratioHeight - borderWidth) * density);
				eBookPageWebView.setLayoutParams(eBookViewParams);
				
				RelativeLayout.LayoutParams splitViewParams = (RelativeLayout.LayoutParams) splitPaneWebView.getLayoutParams();
				splitViewParams.width = (int) (width * density);
				splitViewParams.height = (int) ((height - ratioHeight - (borderWidth * 2)) * density);
				splitPaneWebView.setLayoutParams(splitViewParams);
				
				// Reset the slider images position
				RelativeLayout.LayoutParams sliderParams = (RelativeLayout.LayoutParams) this.sliderVerticalImage.getLayoutParams();
				sliderParams.leftMargin = (int) (((width - SLIDER_VERT_WIDTH) / 2) * density);
				if (this.splitPaneRatio <= SMALLEST_RATIO) {
					sliderParams.topMargin = 0;
				}
				else if (this.splitPaneRatio >= LARGEST_RATIO) {
					sliderParams.topMargin = (int) ((height - SLIDER_VERT_HEIGHT) * density);
				}
				else {
					// With height 600 dp and ratio 0.5, ratioHeight is 300, so the slider's top
					// margin is 300 - 26 = 274 dp.
					sliderParams.topMargin = (int) ((ratioHeight - (SLIDER_VERT_HEIGHT / 2)) * density);
				}
				this.sliderVerticalImage.setLayoutParams(sliderParams);
				
				break;
			}
			default:
				// Single-page mode lets the main page fill its parent; the split pane's visibility
				// is handled by setPageMode.
				RelativeLayout.LayoutParams eBookViewParams = (RelativeLayout.LayoutParams) eBookPageWebView.getLayoutParams();
				eBookViewParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
				eBookViewParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
				eBookPageWebView.setLayoutParams(eBookViewParams);
				eBookPageWebView.setVisibility(View.VISIBLE);
				break;
		}
		
		// Reset the text search view, and split pane text search view size
		RelativeLayout.LayoutParams textSearchViewParams = (RelativeLayout.LayoutParams) this.textSearchWebView.getLayoutParams();
		textSearchViewParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		textSearchViewParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
		this.textSearchWebView.setLayoutParams(textSearchViewParams);
		
		RelativeLayout.LayoutParams splitPaneTextSearchViewParams = (RelativeLayout.LayoutParams) this.splitPaneTextSearchWebView.getLayoutParams();
		splitPaneTextSearchViewParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		splitPaneTextSearchViewParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
		this.splitPaneTextSearchWebView.setLayoutParams(splitPaneTextSearchViewParams);
		
		// Reset the menu view size if button is all icon / some of them are icon (resize only)
		LayoutParams menuBgParams = (LayoutParams) this.menuBackgroundShadow.getLayoutParams();
		// BUTTON_WIDTH * 4 is 4 × 36 = 144 dp. That is the width of the collapsed strip: the max
		// button plus buttons 0, 1 and 2.
		if (!isShowAllIcons) {
			// Re-calculated the shadow properties [144 * density]
			menuBgParams.width = (int) (BUTTON_WIDTH * 4 * density);
			// Mirrors the sizing done in checkNativeButtons, so a resize keeps the shadow matching
			// the collapsed or expanded toolbar.
			this.menuBackgroundShadow.setLayoutParams(menuBgParams);
			
			LayoutParams menuHoriShadowParams = (LayoutParams) this.menuHoriBorderShadow.getLayoutParams();
			// One extra dp in each direction lets the border shadow extend one dp past the 144 by
			// 35 dp strip.
			menuHoriShadowParams.width = (int) ((BUTTON_WIDTH * 4 + 1) * density);
			menuHoriShadowParams.height = (int) ((BUTTON_HEIGHT + 1) * density);
			this.menuHoriBorderShadow.setLayoutParams(menuHoriShadowParams);
			
			LayoutParams menuVertLeftShadowParams = (LayoutParams) this.menuVertBorderLeftShadow.getLayoutParams();
			menuVertLeftShadowParams.height = (int) (BUTTON_HEIGHT * density);
			// The left border shadow sits 144 dp from the right edge, at the left end of the
			// collapsed strip.
			menuVertLeftShadowParams.rightMargin = (int) (BUTTON_WIDTH * 4 * density);
			this.menuVertBorderLeftShadow.setLayoutParams(menuVertLeftShadowParams);
		}
		else {
			// fill parent width, apply button height padding [LayoutParams.MATCH_PARENT]
			menuBgParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
			// When expanded, the shadow spans the full width and the left border shadow is
			// collapsed to zero height.
			this.menuBackgroundShadow.setLayoutParams(menuBgParams);
			
			LayoutParams menuHoriShadowParams = (LayoutParams) this.menuHoriBorderShadow.getLayoutParams();
			menuHoriShadowParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
			menuHoriShadowParams.height = (int) ((BUTTON_HEIGHT + 1) * density);
			this.menuHoriBorderShadow.setLayoutParams(menuHoriShadowParams);
			
			LayoutParams menuVertLeftShadowParams = (LayoutParams) this.menuVertBorderLeftShadow.getLayoutParams();
			menuVertLeftShadowParams.height = 0;
			menuVertLeftShadowParams.rightMargin = 0;
			this.menuVertBorderLeftShadow.setLayoutParams(menuVertLeftShadowParams);
		}
		
		// Each check reads visibility at run time, so with a delay it reflects state after the new
		// layout has been applied.
		Runnable resizeChecking = new Runnable() {
			
			@Override
			public void run() {
				if (EBookPageView.this.textSearchWebView.getVisibility() == View.VISIBLE) {
					abacusActivityHandler.resizeWebViewApplicationCallBack(EBookPageView.this.textSearchWebView);
				}
				if (EBookPageView.this.splitPaneTextSearchWebView.getVisibility() == View.VISIBLE) {
					abacusActivityHandler.resizeWebViewApplicationCallBack(EBookPageView.this.splitPaneTextSearchWebView);
				}
				// Tools views are repositioned from the stored setting instead of through the
				// activity callback, and only when a setting exists.
				if (EBookPageView.this.toolsWebView.getVisibility() == View.VISIBLE && EBookPageView.this.nativeToolsSetting != null) {
					setNativeToolsPosition(EBookPageView.this.toolsWebView, EBookPageView.this.nativeToolsSetting);
				}
				if (EBookPageView.this.splitPaneToolsWebView.getVisibility() == View.VISIBLE && EBookPageView.this.nativeToolsSetting != null) {
					setNativeToolsPosition(EBookPageView.this.splitPaneToolsWebView, EBookPageView.this.nativeToolsSetting);
				}
				// Set the client in size
				if (EBookPageView.this.eBookPageWebView.getVisibility() == View.VISIBLE && (EBookPageView.this.currentPageMode == EBookPageMode.SINGLE_PAGE_MODE || EBookPageView.this.splitPaneRatio >= SMALLEST_RATIO)) {
					// The main page is notified in single-page mode, or in split mode while its
					// ratio keeps it shown.
					abacusActivityHandler.resizeWebViewApplicationCallBack(EBookPageView.this.eBookPageWebView);
				}
				// The split pane is notified only while the ratio leaves it room, so a pane
				// snapped away is not resized.
				if (EBookPageView.this.splitPaneWebView.getVisibility() == View.VISIBLE && EBookPageView.this.splitPaneRatio <= LARGEST_RATIO) {
					abacusActivityHandler.resizeWebViewApplicationCallBack(EBookPageView.this.splitPaneWebView);
				}
			}
		};
		
		// executeWithDelay sleeps on a worker thread and then posts to the UI handler, so the
		// callbacks run 100 ms or more later.
		if (requireDelay) {
			executeWithDelay(resizeChecking, 100);
		}
		else {
			resizeChecking.run();
		}
		
	}
	
	public EBookPageMode getPageMode() {
		return this.currentPageMode;
	}
	
	/**
	 * Only records which group is expanded and does not redraw; the change appears on the next
	 * checkNativeButtons call, which can still replace it with the invisible group when none of
	 * its children are visible.
	 */
	public void setSelectedGroupButtonType(EBookGroupButtonType buttonType) {
		switch (buttonType) {
			case DRAWING:
				this.currentDisplayingGroupButton = this.drawingGroupNativeButton;
				break;
			case ON_PAGE_RESOURCE:
				this.currentDisplayingGroupButton = this.onPageResourceGroupNativeButton;
				break;
			case SPLIT_PANE:
				if (this.currentPageMode == EBookPageMode.HORIZONTIAL_SPLIT_PANE_MODE) {
					this.currentDisplayingGroupButton = this.splitPaneHoriGroupNativeButton;
				}
				else {
					this.currentDisplayingGroupButton = this.splitPaneVertGroupNativeButton;
				}
				break;
		}
	}
	
	/**
	 * Acts only on a real change. Entering single-page mode hides the split pane and collapses an
	 * expanded split group; switching between split modes swaps the expanded split group so it
	 * follows the orientation.
	 */
	public void setPageMode(EBookPageMode currentPageMode, boolean checkNativeButtons) {
		if (this.currentPageMode != currentPageMode) {
			this.currentPageMode = currentPageMode;
			
			if (currentPageMode != EBookPageMode.SINGLE_PAGE_MODE) {
				this.splitPaneWebView.setVisibility(View.VISIBLE);
			}
			else {
				this.splitPaneWebView.setVisibility(View.INVISIBLE);
				// An expanded split group collapses to the invisible group because its buttons
				// have no meaning with one pane.
				if (this.currentDisplayingGroupButton == this.splitPaneHoriGroupNativeButton || this.currentDisplayingGroupButton == this.splitPaneVertGroupNativeButton) {
					this.currentDisplayingGroupButton = this.invisibleGroupNativeButton;
				}
			}
			
			if (currentPageMode == EBookPageMode.HORIZONTIAL_SPLIT_PANE_MODE) {
				this.sliderHorizontalImage.setVisibility(View.VISIBLE);
				// Keeps the expanded split group in the mode's orientation, so a rotation does not
				// leave the vertical group open in horizontal mode.
				if (this.currentDisplayingGroupButton == this.splitPaneVertGroupNativeButton) {
					this.currentDisplayingGroupButton = this.splitPaneHoriGroupNativeButton;
				}
			}
			else {
				this.sliderHorizontalImage.setVisibility(View.INVISIBLE);
			}
			if (currentPageMode == EBookPageMode.VERTICAL_SPLIT_PANE_MODE) {
				this.sliderVerticalImage.setVisibility(View.VISIBLE);
				if (this.currentDisplayingGroupButton == this.splitPaneHoriGroupNativeButton) {
					this.currentDisplayingGroupButton = this.splitPaneVertGroupNativeButton;
				}
			}
			else {
				this.sliderVerticalImage.setVisibility(View.INVISIBLE);
			}
			
			// Callers that redraw themselves can pass false to skip the toolbar pass.
			if (checkNativeButtons) {
				this.checkNativeButtons();
			}
		}
	}
	
	public WebView getActiveView() {
		return ((this.currentActiveMode == EBookActiveMode.SPLIT_PANE_ACTIVE) ? splitPaneWebView : this.eBookPageWebView);
	}
	
	public WebView getActiveToolsView() {
		return ((this.currentActiveMode == EBookActiveMode.SPLIT_PANE_ACTIVE) ? splitPaneToolsWebView : this.toolsWebView);
	}
	
	public WebView getActiveTextSearchView() {
		return ((this.currentActiveMode == EBookActiveMode.SPLIT_PANE_ACTIVE) ? splitPaneTextSearchWebView : this.textSearchWebView);
	}
	
	public EBookActiveMode getActiveMode() {
		return this.currentActiveMode;
	}
	
	/**
	 * When the active pane changes while a non-drawing tool is latched, the tool is turned off in
	 * the old pane and, if the new pane shows that button, re-opened there. Drawing tools stay
	 * latched because their clicks already act on both panes.
	 */
	public void setActiveMode(EBookActiveMode activeView, boolean checkJSSideTools) {
		if (this.currentActiveMode != activeView) {
			final boolean isDrawing = isDrawingToolSelected();
			// Resource IDs are positive, so selectedButtonID > 0 means some button is latched.
			if ((checkJSSideTools && this.selectedButtonID > 0) && !isDrawing) {
				this.setNativeToolsVisible(null, false, false);
				this.setTextSearchViewVisible(null, false);
				
				final EBookNativeButton nativeButton = this.nativeButtonIDMap.get(this.selectedButtonID);
				// The index string is parsed to an int to use as a position in the target pane's
				// visibility array.
				final String orgIndex = nativeButton.buttonIndex;
				final int orgIndexInteger = Integer.valueOf(orgIndex);
				// Clearing the latch before sending the action makes the later performClick take
				// the latching path again instead of treating it as a second click.
				this.selectedButtonID = -1;
				nativeButton.imageButton.setImageResource(nativeButton.getOffImage());
				
				WebView caller;
				if (this.currentActiveMode == EBookActiveMode.SPLIT_PANE_ACTIVE) {
					caller = this.splitPaneWebView;
				}
				else {
					caller = this.eBookPageWebView;
				}
				// Sending the same action to the old pane toggles the tool off there. Traced:
				// button 20 latched on the main page and the split pane touched sends
				// button20ActionPerformed() to the main page.
				caller.loadUrl("javascript: BY_NativeButtonsController.button" + orgIndex + "ActionPerformed();");
				
				// Despite its name, this local holds the visibility array of the pane being
				// activated, which is the main pane's array when switching back to it.
				String[] splitPaneVisibleButtonsArray;
				if (activeView == EBookActiveMode.SPLIT_PANE_ACTIVE) {
					splitPaneVisibleButtonsArray = this.splitPaneVisibleButtonsArray;
				}
				else {
					splitPaneVisibleButtonsArray = this.visibleButtonsArray;
				}
				
				if (splitPaneVisibleButtonsArray.length > orgIndexInteger && Boolean.valueOf(splitPaneVisibleButtonsArray[orgIndexInteger])) {
					// The replayed click runs 100 ms later, after currentActiveMode has been set
					// below, so the click handler sends the action to the new pane.
					executeWithDelay(new Runnable() {
						
						@Override
						public void run() {
							nativeButton.imageButton.performClick();
						}
					}, 100);
				}
			}
			
			// Assigned after the JavaScript call so that call still reaches the previously active
			// pane.
			this.currentActiveMode = activeView;
		}
	}
	
	public double getSplitRatio() {
		return this.splitPaneRatio;
	}
	
	/**
	 * Stores the ratio without clamping or redrawing; resizeAllViews snaps and applies it.
	 */
	public void setSplitRatio(double splitRatio) {
		this.splitPaneRatio = splitRatio;
	}
	
	public WebView getWebView() {
		return this.eBookPageWebView;
	}
	
	public WebView getSplitPaneWebView() {
		return this.splitPaneWebView;
	}
	
	public WebView getTextSearchWebView() {
		return this.textSearchWebView;
	}
	
	public WebView getSplitPaneTextSearchWebView() {
		return this.splitPaneTextSearchWebView;
	}
	
	public WebView getToolsWebView() {
		return this.toolsWebView;
	}
	
	public WebView getSplitPaneToolsWebView() {
		return this.splitPaneToolsWebView;
	}
	
	/**
	 * Hides every registered button, border image and menu button and collapses the background
	 * shadow; checkNativeButtons shows the needed ones again.
	 */
	public void hideAllToolbarButtons() {
		for (EBookNativeButton nativeButton : this.nativeButtonIDMap.values()) {
			nativeButton.imageButton.setVisibility(View.INVISIBLE);
		}
		for (EBookNativeButton nativeButton : this.groupNativeButtonMap.values()) {
			nativeButton.imageButton.setVisibility(View.INVISIBLE);
		}
		for (EBookNativeButton nativeButton : this.splitPaneButtonMap.values()) {
			nativeButton.imageButton.setVisibility(View.INVISIBLE);
		}
		for (ImageButtonEx borderImage : this.borderImageList) {
			borderImage.setVisibility(View.INVISIBLE);
		}
		this.maxMenuButton.imageButton.setVisibility(View.INVISIBLE);
		this.minMenuButton.imageButton.setVisibility(View.INVISIBLE);
		ViewGroup.LayoutParams params = this.menuBackgroundShadow.getLayoutParams();
		params.width = 0;
		params.height = 0;
		this.menuBackgroundShadow.setLayoutParams(params);
		this.menuHoriBorderShadow.setVisibility(View.INVISIBLE);
		this.menuVertBorderLeftShadow.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * An index with no button is ignored, but the images are still reset and the toolbar redrawn.
	 */
	public void setButtonActiveStatus(int index, boolean status) {
		EBookNativeButton nativeButton = this.nativeButtonIndexMap.get(Integer.valueOf(index));
		if (nativeButton != null) {
			nativeButton.isActive = status;
		}
		
		this.resetButtonsStatus();
		this.checkNativeButtons();
	}
	
	/**
	 * Only images change: every native button shows its off image except the latched one, which
	 * shows its on image, and group buttons all show their off image. Visibility is left to
	 * checkNativeButtons.
	 */
	public void resetButtonsStatus() {
		for (EBookNativeButton nativeButton : this.nativeButtonIDMap.values()) {
			Integer image = nativeButton.getOffImage();
			if (nativeButton.androidButtonID == this.selectedButtonID) {
				image = nativeButton.getOnImage();
			}
			nativeButton.imageButton.setImageResource(image);
		}
		
		for (EBookNativeButton nativeButton : this.groupNativeButtonMap.values()) {
			nativeButton.imageButton.setImageResource(nativeButton.getOffImage());
		}
	}
	
	/**
	 * The latch is cleared before resetButtonsStatus so no button keeps its on image; closing
	 * tools and search also clears the hide-toolbar flags, and the final pass redraws.
	 */
	public void clearViewingStatus() {
		this.selectedButtonID = -1;
		this.isMainViewHideToolbar = false;
		this.isSplitPaneViewHideToolbar = false;
		this.resetButtonsStatus();
		this.setNativeToolsVisible(null, false, false);
		this.setTextSearchViewVisible(null, false);
		this.checkNativeButtons();
	}
	
	/**
	 * The string is trimmed and split on "|", and each position maps to the button index. Traced:
	 * "true|true|false" shows buttons 0 and 1, dims or hides button 2, and treats every index from
	 * 3 up as not visible. A null or split-pane caller updates the split-pane array.
	 */
	public void setNativeButtonsVisible(WebView caller, String visibles) {
		if (caller == this.eBookPageWebView) { 
			this.visibleButtonsArray = visibles.trim().split("\\|"); 
		}
		else { 
			this.splitPaneVisibleButtonsArray = visibles.trim().split("\\|"); 
		}
		
		// Updating a background pane's array does not redraw; the new array takes effect when that
		// pane becomes active.
		if (caller == null || caller == this.getActiveView()) {
			this.clearViewingStatus();
		}
	}
	
	/**
	 * Visible buttons are placed from two cursors: the right cursor takes the menu button, buttons
	 * 0 to 2 and, when expanded, the remaining right toolbar buttons; the left cursor takes the
	 * special buttons, the two groups with their borders and the split-pane controls.
	 */
	public void checkNativeButtons() {
		String[] visibleButtonsArr;
		boolean isHideToolBar;
		if (this.currentActiveMode == EBookActiveMode.MAIN_PAGE_ACTIVE) { 
			visibleButtonsArr = this.visibleButtonsArray; 
			isHideToolBar = this.isMainViewHideToolbar;
		}
		else { 
			visibleButtonsArr = this.splitPaneVisibleButtonsArray; 
			isHideToolBar = isSplitPaneViewHideToolbar;
		}
		
		if (isHideToolBar) {
			// Complete removal of all visible toolbars
			this.hideAllToolbarButtons();
		}
		else {
			NextNativeButtonRightPosition rightPosition = new NextNativeButtonRightPosition();
			
			// Check button status for maxMenuButton and minMenuButton
			rightPosition = this.resetRightNativeButtonPositions(rightPosition, this.maxMenuButton.imageButton, !this.isShowAllIcons, BUTTON_WIDTH);
			// Exactly one of the expand and collapse buttons takes the first right slot, so
			// buttons 0, 1 and 2 land at 36, 72 and 108 dp from the right.
			rightPosition = this.resetRightNativeButtonPositions(rightPosition, this.minMenuButton.imageButton, this.isShowAllIcons, BUTTON_WIDTH);
			
			// Check button status for the first three buttons [0, 1, and 2]
			for (int i = 0; i < 3; i++) {
				// Buttons 0 to 2 are always shown while the toolbar is not hidden; the visibility
				// array only decides dim or off, and when the array is too short their image is
				// left as it was.
				EBookNativeButton nativeButton = this.nativeButtonIndexMap.get(Integer.valueOf(i));
				rightPosition = this.resetRightNativeButtonPositions(rightPosition, nativeButton.imageButton, true, BUTTON_WIDTH);
				
				if (visibleButtonsArr.length > i) {
					if (!Boolean.parseBoolean(visibleButtonsArr[i]) && nativeButton.getDimImage() != null) {
						nativeButton.imageButton.setImageResource(nativeButton.getDimImage());
					}
					else {
						nativeButton.imageButton.setImageResource(nativeButton.getOffImage());
					}
				}
			}
			
			// Show the menu background and border shadows
			this.menuBackgroundShadow.setVisibility(View.VISIBLE);
			this.menuHoriBorderShadow.setVisibility(View.VISIBLE);
			this.menuVertBorderLeftShadow.setVisibility(View.VISIBLE);
			
			// All border images are hidden first; the layout code below shows only the ones around
			// the expanded group.
			for (ImageButtonEx borderImage : this.borderImageList) {
				borderImage.setVisibility(View.INVISIBLE);
			}
			
			// When split pane is not supported for the active pane, every group button is hidden
			// and the group is set to null, which lays out all child buttons flat with all group
			// borders shown.
			if (!EBookNativeLogicController.getInstance().canSupportSplitPane(this.currentActiveMode)) {
				for (EBookNativeButton button : this.groupNativeButtonMap.values()) {
					button.imageButton.setVisibility(View.INVISIBLE);
				}
				this.currentDisplayingGroupButton = null;
			}
			// Check the group button status
			else if (this.currentDisplayingGroupButton == null ||
					 this.currentDisplayingGroupButton == this.invisibleGroupNativeButton || 
					 (this.currentDisplayingGroupButton == this.drawingGroupNativeButton && !this.isEitherOneChildButtonVisible(this.drawingImageIndexArray)) ||
				 	 (this.currentDisplayingGroupButton == this.onPageResourceGroupNativeButton && !this.isEitherOneChildButtonVisible(this.onPageResourceImageIndexArray)) ||
				 	 ((this.currentDisplayingGroupButton == this.splitPaneHoriGroupNativeButton || this.currentDisplayingGroupButton == this.splitPaneVertGroupNativeButton)
				 	  && this.currentPageMode == EBookPageMode.SINGLE_PAGE_MODE)) {
				
				// The invisible group matches no real group, so every group is collapsed: it is
				// used when nothing is chosen, when the chosen group has no visible child, or when
				// a split group is chosen in single-page mode.
				this.currentDisplayingGroupButton = this.invisibleGroupNativeButton;
			}
			
			Set<Integer> indexSet = this.nativeButtonIndexMap.keySet();
			final float density = getResources().getDisplayMetrics().density;
			// Collapsed mode shows only the right strip placed above; everything else is hidden.
			if (!this.isShowAllIcons) {
				// Show normal native buttons without crop ones [144 * density]
				LayoutParams params = (LayoutParams) this.menuBackgroundShadow.getLayoutParams();
				params.width = (int) (BUTTON_WIDTH * 4 * density);
				params.height = (int) (BUTTON_HEIGHT * density);
				this.menuBackgroundShadow.setLayoutParams(params);
				
				LayoutParams menuHoriParams = (LayoutParams) this.menuHoriBorderShadow.getLayoutParams();
				menuHoriParams.width = (int) ((BUTTON_WIDTH * 4 + 1) * density);
				menuHoriParams.height = (int) ((BUTTON_HEIGHT + 1) * density);
				this.menuHoriBorderShadow.setLayoutParams(menuHoriParams);
				
				LayoutParams menuVertLeftParams = (LayoutParams) this.menuVertBorderLeftShadow.getLayoutParams();
				menuVertLeftParams.height = (int) (BUTTON_HEIGHT * density);
				menuVertLeftParams.rightMargin = (int) (BUTTON_WIDTH * 4 * density);
				this.menuVertBorderLeftShadow.setLayoutParams(menuVertLeftParams);
				
				// Iteration order of the key set does not matter here because hidden buttons do
				// not move the cursor.
				for (Integer imageIndex : indexSet) {
					if (imageIndex >= 3) {
						EBookNativeButton nativeButton = this.nativeButtonIndexMap.get(imageIndex);
						rightPosition = this.resetRightNativeButtonPositions(rightPosition, nativeButton.imageButton, false, BUTTON_WIDTH);
					}
				}
				
				for (EBookNativeButton nativeButton : this.groupNativeButtonMap.values()) {
					rightPosition = this.resetRightNativeButtonPositions(rightPosition, nativeButton.imageButton, false, BUTTON_WIDTH);
				}
				for (EBookNativeButton nativeButton : this.splitPaneButtonMap.values()) {
					rightPosition = this.resetRightNativeButtonPositions(rightPosition, nativeButton.imageButton, false, BUTTON_WIDTH);
				}
			}
			else {
				// Show crop native buttons
				LayoutParams params = (LayoutParams) this.menuBackgroundShadow.getLayoutParams();
				params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
				params.height = (int) (BUTTON_HEIGHT * density);
				this.menuBackgroundShadow.setLayoutParams(params);
				
				LayoutParams menuHoriParams = (LayoutParams) this.menuHoriBorderShadow.getLayoutParams();
				menuHoriParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
				menuHoriParams.height = (int) ((BUTTON_HEIGHT + 1) * density);
				this.menuHoriBorderShadow.setLayoutParams(menuHoriParams);
				
				LayoutParams menuVertLeftParams = (LayoutParams) this.menuVertBorderLeftShadow.getLayoutParams();
				menuVertLeftParams.height = 0;
				menuVertLeftParams.rightMargin = 0;
				this.menuVertBorderLeftShadow.setLayoutParams(menuVertLeftParams);
				
				// The remaining right toolbar buttons after the first three
				for (int i = 3; i < this.rightToolbarImageIndexArray.length; i++) {
					// The cursor continues from 144 dp; if buttons 3, 4 and 5 are visible they
					// land at 144, 180 and 216 dp from the right, and a hidden one leaves no gap.
					final EBookNativeButton nativeButton = this.rightToolbarImageIndexArray[i];
					rightPosition = (NextNativeButtonRightPosition) this.checkNativeButtonStatus(nativeButton, rightPosition);
				}
				
				// Check following left buttons and left border images status
				NextNativeButtonLeftPosition leftPosition = new NextNativeButtonLeftPosition();
				
				// The four special left buttons are processed in this order, starting the left
				// cursor at 0.
				List<Integer> specialLeftButtonList = new ArrayList<Integer>();
				specialLeftButtonList.add(Integer.valueOf(SHOW_CANVAS_IMAGE_BUTTON_INDEX));
				specialLeftButtonList.add(Integer.valueOf(HIDE_CANVAS_IMAGE_BUTTON_INDEX));
				specialLeftButtonList.add(Integer.valueOf(SHOW_SPREAD_PAGE_BUTTON_INDEX));
				specialLeftButtonList.add(Integer.valueOf(HIDE_SPREAD_PAGE_BUTTON_INDEX));
				
				// Only the show-spread-page button uses two flags: it is placed only when index 21
				// is true and index 22 is false. The other three are placed when their flag is
				// true or when they have a dim image.
				if (EBookNativeLogicController.getInstance().canSupportSpreadPage(this.currentActiveMode)) {
					for (Integer buttonIndex : specialLeftButtonList) {
						EBookNativeButton nativeButton = this.nativeButtonIndexMap.get(buttonIndex);
						
						if (buttonIndex == SHOW_SPREAD_PAGE_BUTTON_INDEX) {
							final boolean isShowSpreadPageButton = (visibleButtonsArr.length > SHOW_SPREAD_PAGE_BUTTON_INDEX ? Boolean.parseBoolean(visibleButtonsArr[SHOW_SPREAD_PAGE_BUTTON_INDEX]) : false);
							final boolean isHideSpreadPageButtonOn = (visibleButtonsArr.length > HIDE_SPREAD_PAGE_BUTTON_INDEX ? Boolean.parseBoolean(visibleButtonsArr[HIDE_SPREAD_PAGE_BUTTON_INDEX]) : false);
							// The spread page button is always dimmed in split pane mode.
							if (this.currentPageMode != EBookPageMode.SINGLE_PAGE_MODE) {
								// getDimImage for this button is the non-null normal dim image
								// unless the button is active.
								nativeButton.imageButton.setImageResource(nativeButton.getDimImage());
							}
							else { 
								if (String.valueOf(this.selectedButtonID).equals(nativeButton.androidButtonID)) {
									nativeButton.imageButton.setImageResource(nativeButton.getOnImage()); 
								}
								else {
									nativeButton.imageButton.setImageResource(nativeButton.getOffImage());
								}
							}
							leftPosition = this.resetLeftNativeButtonPositions(leftPosition, nativeButton.imageButton, (isShowSpreadPageButton && !isHideSpreadPageButtonOn), BUTTON_WIDTH);
						}
						else {
							boolean isVisible = false;
							
							if (visibleButtonsArr.length > buttonIndex) {
								isVisible = Boolean.parseBoolean(visibleButtonsArr[buttonIndex]);
							}
							
							if (!isVisible && nativeButton.getDimImage() != null) {
								nativeButton.imageButton.setImageResource(nativeButton.getDimImage());
							}
							else {
								nativeButton.imageButton.setImageResource(nativeButton.getOffImage());
							}
							
							
							// A button with a dim image keeps its slot even when not visible,
							// since it is shown dimmed.
							if (!isVisible && nativeButton.getDimImage() == null) {
								isVisible = false;
							}
							else {
								isVisible = true;
							}
							
							leftPosition = this.resetLeftNativeButtonPositions(leftPosition, nativeButton.imageButton, isVisible, BUTTON_WIDTH);
						}
					}
				}
				else {
					for (Integer buttonIndex : specialLeftButtonList) {
						EBookNativeButton nativeButton = this.nativeButtonIndexMap.get(buttonIndex);
						// Without spread-page support the four special buttons are all hidden and
						// take no space.
						leftPosition = this.resetLeftNativeButtonPositions(leftPosition, nativeButton.imageButton, false, BUTTON_WIDTH);
					}
				}
				
				// The 4 dp borders bracket the drawing group's children when that group is
				// expanded or no group is set; otherwise the collapsed group button stands alone.
				if (this.currentDisplayingGroupButton == this.drawingGroupNativeButton || this.currentDisplayingGroupButton == null) {
					leftPosition = this.resetLeftNativeButtonPositions(leftPosition, this.drawingBorderLeftImage, true, TOOLBAR_BORDER_WIDTH);
				}
				
				// The group button and its children are placed in one call so the children follow
				// directly after the left border.
				leftPosition = (NextNativeButtonLeftPosition) this.checkGroupNativeButtonStatus(this.drawingGroupNativeButton, this.drawingImageIndexArray, leftPosition);
				
				if (this.currentDisplayingGroupButton == this.drawingGroupNativeButton || this.currentDisplayingGroupButton == null) {
					leftPosition = this.resetLeftNativeButtonPositions(leftPosition, this.drawingBorderRightImage, true, TOOLBAR_BORDER_WIDTH);
				}
				
				if (this.currentDisplayingGroupButton == this.onPageResourceGroupNativeButton || this.currentDisplayingGroupButton == null) {
					leftPosition = this.resetLeftNativeButtonPositions(leftPosition, this.onPageResourceBorderLeftImage, true, TOOLBAR_BORDER_WIDTH);
				}
				
				leftPosition = (NextNativeButtonLeftPosition) this.checkGroupNativeButtonStatus(this.onPageResourceGroupNativeButton, this.onPageResourceImageIndexArray, leftPosition);
				if (this.currentDisplayingGroupButton == this.onPageResourceGroupNativeButton || this.currentDisplayingGroupButton == null) {
					leftPosition = this.resetLeftNativeButtonPositions(leftPosition, this.onPageResourceBorderRightImage, true, TOOLBAR_BORDER_WIDTH);
				}
				
				// In a split mode the collapsed split group button of the current orientation is
				// shown; when that group is expanded, its close button and the two pane selectors
				// are shown between border images.
				if (this.currentPageMode != EBookPageMode.SINGLE_PAGE_MODE) {
					boolean visible;
					
					// The horizontal group button is visible only in horizontal mode and only
					// while it is not the expanded group, where its children replace it.
					visible = (this.currentDisplayingGroupButton == this.splitPaneHoriGroupNativeButton || this.currentPageMode != EBookPageMode.HORIZONTIAL_SPLIT_PANE_MODE) ? false : true;
					leftPosition = this.resetLeftNativeButtonPositions(leftPosition, this.splitPaneHoriGroupNativeButton.imageButton, visible, BUTTON_WIDTH);
					
					visible = (this.currentDisplayingGroupButton == this.splitPaneVertGroupNativeButton || this.currentPageMode != EBookPageMode.VERTICAL_SPLIT_PANE_MODE) ? false : true;
					leftPosition = this.resetLeftNativeButtonPositions(leftPosition, this.splitPaneVertGroupNativeButton.imageButton, visible, BUTTON_WIDTH);
					
					visible = (this.currentDisplayingGroupButton == this.splitPaneHoriGroupNativeButton || this.currentDisplayingGroupButton == this.splitPaneVertGroupNativeButton ||
								this.currentDisplayingGroupButton == null) ? true : false;
					leftPosition = this.resetLeftNativeButtonPositions(leftPosition, this.splitPaneBorderLeftImage, visible, TOOLBAR_BORDER_WIDTH);
					
					
					// Each close button only appears with its own orientation's expanded group;
					// its image is reset to off on every pass.
					visible = (this.currentPageMode == EBookPageMode.HORIZONTIAL_SPLIT_PANE_MODE && this.currentDisplayingGroupButton == this.splitPaneHoriGroupNativeButton) ? true : false;
					leftPosition = this.resetLeftNativeButtonPositions(leftPosition, this.splitPaneCloseHoriNativeButton.imageButton, visible, BUTTON_WIDTH);
					this.splitPaneCloseHoriNativeButton.imageButton.setImageResource(this.splitPaneCloseHoriNativeButton.getOffImage());
					
					visible = (this.currentPageMode == EBookPageMode.VERTICAL_SPLIT_PANE_MODE && this.currentDisplayingGroupButton == this.splitPaneVertGroupNativeButton) ? true : false;
					leftPosition = this.resetLeftNativeButtonPositions(leftPosition, this.splitPaneCloseVertNativeButton.imageButton, visible, BUTTON_WIDTH);
					this.splitPaneCloseVertNativeButton.imageButton.setImageResource(this.splitPaneCloseVertNativeButton.getOffImage());
					
					visible = (this.currentPageMode == EBookPageMode.HORIZONTIAL_SPLIT_PANE_MODE && this.currentDisplayingGroupButton == this.splitPaneHoriGroupNativeButton) ? true : false;
					leftPosition = this.resetLeftNativeButtonPositions(leftPosition, this.splitPaneLeftNativeButton.imageButton, visible, BUTTON_WIDTH);
					// The on image marks the active pane: left for the main page and right for the
					// split pane in horizontal mode, top and bottom likewise in vertical mode.
					if (this.currentPageMode == EBookPageMode.HORIZONTIAL_SPLIT_PANE_MODE && this.currentActiveMode == EBookActiveMode.MAIN_PAGE_ACTIVE) {
						this.splitPaneLeftNativeButton.imageButton.setImageResource(this.splitPaneLeftNativeButton.getOnImage());
					}
					else {
						this.splitPaneLeftNativeButton.imageButton.setImageResource(this.splitPaneLeftNativeButton.getOffImage());
					}
					
					visible = (this.currentPageMode == EBookPageMode.HORIZONTIAL_SPLIT_PANE_MODE && this.currentDisplayingGroupButton == this.splitPaneHoriGroupNativeButton) ? true : false;
					leftPosition = this.resetLeftNativeButtonPositions(leftPosition, this.splitPaneRightNativeButton.imageButton, visible, BUTTON_WIDTH);
					if (this.currentPageMode == EBookPageMode.HORIZONTIAL_SPLIT_PANE_MODE && this.currentActiveMode == EBookActiveMode.SPLIT_PANE_ACTIVE) {
						this.splitPaneRightNativeButton.imageButton.setImageResource(this.splitPaneRightNativeButton.getOnImage());
					}
					else {
						this.splitPaneRightNativeButton.imageButton.setImageResource(this.splitPaneRightNativeButton.getOffImage());
					}
					
					visible = (this.currentPageMode == EBookPageMode.VERTICAL_SPLIT_PANE_MODE && this.currentDisplayingGroupButton == this.splitPaneVertGroupNativeButton) ? true : false;
					leftPosition = this.resetLeftNativeButtonPositions(leftPosition, this.splitPaneTopNativeButton.imageButton, visible, BUTTON_WIDTH);
					if (this.currentPageMode == EBookPageMode.VERTICAL_SPLIT_PANE_MODE && this.currentActiveMode == EBookActiveMode.MAIN_PAGE_ACTIVE) {
						this.splitPaneTopNativeButton.imageButton.setImageResource(this.splitPaneTopNativeButton.getOnImage());
					}
					else {
						this.splitPaneTopNativeButton.imageButton.setImageResource(this.splitPaneTopNativeButton.getOffImage());
					}
					
					visible = (this.currentPageMode == EBookPageMode.VERTICAL_SPLIT_PANE_MODE && this.currentDisplayingGroupButton == this.splitPaneVertGroupNativeButton) ? true : false;
					leftPosition = this.resetLeftNativeButtonPositions(leftPosition, this.splitPaneBottomNativeButton.imageButton, visible, BUTTON_WIDTH);
					if (this.currentPageMode == EBookPageMode.VERTICAL_SPLIT_PANE_MODE && this.currentActiveMode == EBookActiveMode.SPLIT_PANE_ACTIVE) {
						this.splitPaneBottomNativeButton.imageButton.setImageResource(this.splitPaneBottomNativeButton.getOnImage());
					}
					else {
						this.splitPaneBottomNativeButton.imageButton.setImageResource(this.splitPaneBottomNativeButton.getOffImage());
					}
					
					visible = (this.currentDisplayingGroupButton == this.splitPaneHoriGroupNativeButton || 
								this.currentDisplayingGroupButton == this.splitPaneVertGroupNativeButton ||
								this.currentDisplayingGroupButton == null) ? true : false;
					leftPosition = this.resetLeftNativeButtonPositions(leftPosition, this.splitPaneBorderRightImage, visible, TOOLBAR_BORDER_WIDTH);
				}
				else {
					// In single-page mode all split controls, including both group buttons, are
					// hidden.
					List<EBookNativeButton> buttonList = new ArrayList<EBookNativeButton>();
					buttonList.add(this.splitPaneHoriGroupNativeButton);
					buttonList.add(this.splitPaneVertGroupNativeButton);
					buttonList.addAll(this.splitPaneButtonMap.values());
					
					for (EBookNativeButton nativeButton : buttonList) {
						leftPosition = this.resetLeftNativeButtonPositions(leftPosition, nativeButton.imageButton, false, BUTTON_WIDTH);
					}
				}
			}
		}
	}
	
	/**
	 * Stores the values so resizeAllViews can reapply them after a rotation, then applies them to
	 * the given tools view.
	 */
	public void setNativeToolsPosition(WebView activeView, String width, String height, int top, int bottom, int left, int right) {
		this.nativeToolsSetting = new NativeToolsSetting();
		this.nativeToolsSetting.width = width;
		this.nativeToolsSetting.height = height;
		this.nativeToolsSetting.top = top;
		this.nativeToolsSetting.bottom = bottom;
		this.nativeToolsSetting.left = left;
		this.nativeToolsSetting.right = right;
		
		this.setNativeToolsPosition(activeView, this.nativeToolsSetting);
	}
	
	/**
	 * Ignored unless the caller is null or the active page WebView. Showing sets the pane's hide
	 * flag before the redraw so the toolbar can be hidden for the tool, closes the search view,
	 * and shows only the active tools view; hiding clears both flags and hides both tools views.
	 */
	public void setNativeToolsVisible(final WebView caller, boolean visible, final boolean isHideToolbarForToolView) {
		final WebView activeWebView = this.getActiveView();
		final WebView activeToolsView = this.getActiveToolsView();
		
		if (caller == null || activeWebView == caller) {
			if (visible) {
				// A null caller falls to the main-pane flag.
				if (caller == this.getSplitPaneWebView() || caller == this.getSplitPaneToolsWebView()) {
					this.isSplitPaneViewHideToolbar = isHideToolbarForToolView;
				}
				else {
					this.isMainViewHideToolbar = isHideToolbarForToolView;
				}
				this.checkNativeButtons();
				// Tools and search are mutually exclusive, so opening tools closes search in both
				// panes.
				this.setTextSearchViewVisible(null, false);
				activeToolsView.setVisibility(View.VISIBLE);
			}
			else {
				this.isMainViewHideToolbar = false;
				this.isSplitPaneViewHideToolbar = false;
				this.checkNativeButtons();
				this.toolsWebView.setVisibility(View.INVISIBLE);
				this.splitPaneToolsWebView.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Accepts the active page WebView, its search view or null. Showing first closes tools, which
	 * also redraws the toolbar with the hide flags cleared; hiding closes search in both panes.
	 */
	public void setTextSearchViewVisible(final WebView caller, boolean visible) {
		final WebView activeWebView = getActiveView();
		final WebView activeTextSearchView = getActiveTextSearchView();
		if (caller == null || caller == activeWebView || caller == activeTextSearchView) {
			if (visible) {
				this.setNativeToolsVisible(null, false, false);
				activeTextSearchView.setVisibility(View.VISIBLE);
			}
			else {
				this.textSearchWebView.setVisibility(View.INVISIBLE);
				this.splitPaneTextSearchWebView.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	public void setOrientationMode(int mode) {
		this.orientationMode = mode;
	}
	
	public int getOrientationMode() {
		return this.orientationMode;
	}
	
	/**
	 * The script calls window.onscale 500 ms later only if the page defines it; a null argument
	 * notifies the main page and, when present, the split pane.
	 */
	public void noticeWebViewResized(final WebView webView) {
		if (webView != null) {
			webView.loadUrl("javascript: if (window.onscale) { setTimeout(function(){ window.onscale();}, 500); }");
		}
		else {
			this.eBookPageWebView.loadUrl("javascript: if (window.onscale) { setTimeout(function(){ window.onscale();}, 500); }");
			if (this.splitPaneWebView != null) {
				this.splitPaneWebView.loadUrl("javascript: if (window.onscale) { setTimeout(function(){ window.onscale();}, 500); }");
			}
		}
	}
	
	/**
	 * Touch gives press feedback only when the button is allowed and not showing its dim image. A
	 * click collapses every group to hidden and off, records this group as expanded and redraws,
	 * which hides this group button and shows its children between borders.
	 */
	private void createGroupNativeButton(final EBookNativeButton eBookNativeButton) {
		final ImageButtonEx imageButton = (ImageButtonEx) findViewById(eBookNativeButton.androidButtonID);
		eBookNativeButton.imageButton = imageButton;
		eBookNativeButton.imageButton.setImageResource(eBookNativeButton.getOffImage());
		imageButton.setVisibility(View.INVISIBLE);
		
		imageButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					EBookNativeButton nativeButton = EBookPageView.this.groupNativeButtonMap.get(v.getId());
					if (nativeButton != null && (!nativeButton.requireValidateMDM || !MDMLogicController.getInstance().isStudentSynchronized())) {
						// A button showing its dim image is treated as disabled, so neither press
						// feedback nor the click applies.
						if ((nativeButton.getDimImage() == null || (nativeButton.imageButton.getImageResource() != nativeButton.getDimImage().intValue()))) {
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								nativeButton.imageButton.setImageResource(nativeButton.getOnImage());
							}
							else if (event.getAction() == MotionEvent.ACTION_UP) {
								nativeButton.imageButton.setImageResource(nativeButton.getOffImage());
							}
						}
					}
				} catch (Exception e) { }
				
				return false;
			}
		});
		
		imageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EBookNativeButton nativeButton = EBookPageView.this.groupNativeButtonMap.get(v.getId());
				if (nativeButton != null && (!nativeButton.requireValidateMDM || !MDMLogicController.getInstance().isStudentSynchronized())) {
					if ((nativeButton.getDimImage() == null || (nativeButton.imageButton.getImageResource() != nativeButton.getDimImage().intValue()))) {
						// Reset all other group button to invisible and image off
						for (EBookNativeButton button : EBookPageView.this.groupNativeButtonMap.values()) {
							button.imageButton.setVisibility(View.INVISIBLE);
							button.imageButton.setImageResource(button.getOffImage());
						}
						
						// The group is recorded before the redraw because checkNativeButtons
						// decides which children to show from currentDisplayingGroupButton.
						EBookPageView.this.currentDisplayingGroupButton = nativeButton;
						EBookPageView.this.checkNativeButtons();
					}
				}
			}
		});
		
	}
	
	/**
	 * Click rules: clicking the latched button unlatches it, clicking a latchable button moves the
	 * latch to it, and other buttons just fire. The action then goes to both panes for home and
	 * for drawing or canvas buttons, and otherwise only to the active pane.
	 */
	private void createNativeButton(final EBookNativeButton eBookNativeButton) {
		final ImageButtonEx imageButton = (ImageButtonEx) findViewById(eBookNativeButton.androidButtonID);
		eBookNativeButton.imageButton = imageButton;
		eBookNativeButton.imageButton.setImageResource(eBookNativeButton.getOffImage());
		imageButton.setVisibility(View.INVISIBLE);
		
		// ACTION_UP keeps the on image on the latched button so its selected state does not
		// flicker off.
		imageButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					EBookNativeButton nativeButton = EBookPageView.this.nativeButtonIDMap.get(v.getId());
					if (nativeButton != null && (!nativeButton.requireValidateMDM || !MDMLogicController.getInstance().isStudentSynchronized())) {
						if ((nativeButton.getDimImage() == null || (nativeButton.imageButton.getImageResource() != nativeButton.getDimImage().intValue()))) {
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								nativeButton.imageButton.setImageResource(nativeButton.getOnImage());
							}
							else if (event.getAction() == MotionEvent.ACTION_UP && EBookPageView.this.selectedButtonID != nativeButton.androidButtonID) {
								nativeButton.imageButton.setImageResource(nativeButton.getOffImage());
							}
						}
					}
				} catch (Exception e) { }
				
				return false;
			}
		});
		
		imageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EBookNativeButton nativeButton = EBookPageView.this.nativeButtonIDMap.get(v.getId());
				final String buttonIndex = nativeButton.buttonIndex;
				
				try {
					if (nativeButton != null && (!nativeButton.requireValidateMDM || !MDMLogicController.getInstance().isStudentSynchronized())) {
						if ((nativeButton.getDimImage() == null || (nativeButton.imageButton.getImageResource() != nativeButton.getDimImage().intValue()))) {
							// Toggle: the same latched button clicked again clears the latch.
							if (EBookPageView.this.selectedButtonID == nativeButton.androidButtonID) {
								EBookPageView.this.selectedButtonID = -1;
								nativeButton.imageButton.setImageResource(nativeButton.getOffImage());
							}
							else if (nativeButton.canSetAlwaysOn) {
								// The previous latched button gets its off image before the latch
								// moves.
								if (EBookPageView.this.selectedButtonID >= 0) {
									EBookNativeButton orgNativeButton = EBookPageView.this.nativeButtonIDMap.get(EBookPageView.this.selectedButtonID);
									orgNativeButton.imageButton.setImageResource(orgNativeButton.getOffImage());
								}
								
								EBookPageView.this.selectedButtonID = nativeButton.androidButtonID;
								nativeButton.imageButton.setImageResource(nativeButton.getOnImage());
							}
							
							// Drawing tools and the canvas image buttons act on every pane
							boolean isOn = EBookPageView.this.isDrawingToolSelected() || nativeButton.androidButtonID == EBookPageView.this.SHOW_CANVAS_IMAGE_BUTTON || nativeButton.androidButtonID == EBookPageView.this.HIDE_CANVAS_IMAGE_BUTTON;
							
							// Home also acts on every pane; other buttons only on the active pane
							if ((nativeButton.androidButtonID != EBookPageView.this.NEXT_BUTTON && nativeButton.androidButtonID != EBookPageView.this.PREV_BUTTON && isOn) || nativeButton.androidButtonID == EBookPageView.this.HOME_BUTTON) {
								// The main page always receives this broadcast action, and the
								// split pane also receives it below when a split mode is on.
								EBookPageView.this.eBookPageWebView.loadUrl("javascript:BY_NativeButtonsController.button" + buttonIndex + "ActionPerformed();");
								
								// isOn is computed after the latch update, so unlatching a drawing
								// tool with no other drawing tool latched takes the active-pane
								// branch. Traced: clicking the pen with nothing latched latches
								// it, sends button13ActionPerformed() to both panes and sets index
								// 24 to false and 25 to true.
								boolean buttonChanged = false;
								
								// If one of the drawing button is selected, the show/hide canvas image button should be automatically changed to 'show'.
								if (EBookPageView.this.visibleButtonsArray.length > HIDE_CANVAS_IMAGE_BUTTON_INDEX && 
									(EBookPageView.this.selectedButtonID == EBookPageView.this.HIGHLIGHT_BUTTON ||
									 EBookPageView.this.selectedButtonID == EBookPageView.this.PEN_BUTTON ||
									 EBookPageView.this.selectedButtonID == EBookPageView.this.RUBBER_BUTTON)) {
									// Selecting a drawing tool marks the show-canvas button not
									// visible and the hide-canvas button visible, and
									// buttonChanged triggers the redraw that shows this.
									EBookPageView.this.visibleButtonsArray[SHOW_CANVAS_IMAGE_BUTTON_INDEX] = Boolean.FALSE.toString();
									EBookPageView.this.visibleButtonsArray[HIDE_CANVAS_IMAGE_BUTTON_INDEX] = Boolean.TRUE.toString();
									buttonChanged = true;
								}
								
								if (currentPageMode != EBookPageMode.SINGLE_PAGE_MODE) {
									EBookPageView.this.splitPaneWebView.loadUrl("javascript:BY_NativeButtonsController.button" + buttonIndex + "ActionPerformed();");
									if (EBookPageView.this.splitPaneVisibleButtonsArray.length > HIDE_CANVAS_IMAGE_BUTTON_INDEX && 
										(EBookPageView.this.selectedButtonID == EBookPageView.this.HIGHLIGHT_BUTTON ||
										 EBookPageView.this.selectedButtonID == EBookPageView.this.PEN_BUTTON ||
										 EBookPageView.this.selectedButtonID == EBookPageView.this.RUBBER_BUTTON)) {
										EBookPageView.this.splitPaneVisibleButtonsArray[SHOW_CANVAS_IMAGE_BUTTON_INDEX] = Boolean.FALSE.toString();
										EBookPageView.this.splitPaneVisibleButtonsArray[HIDE_CANVAS_IMAGE_BUTTON_INDEX] = Boolean.TRUE.toString();
										buttonChanged = true;
									}
								}
								
								if (buttonChanged) {
									EBookPageView.this.checkNativeButtons();
								}
							}
							else {
								// Single-pane actions go to the active WebView, and in split mode
								// the other pane is told to reset its tool selection when its
								// script defines resetToolSelection.
								WebView caller = EBookPageView.this.getActiveView();
								caller.loadUrl("javascript:BY_NativeButtonsController.button" + buttonIndex + "ActionPerformed();");
								
								if (currentPageMode != EBookPageMode.SINGLE_PAGE_MODE) {
									final WebView otherView = (EBookPageView.this.currentActiveMode == EBookActiveMode.SPLIT_PANE_ACTIVE) ? EBookPageView.this.eBookPageWebView : EBookPageView.this.splitPaneWebView;
									otherView.loadUrl("javascript:" +
													  "if (window.BY_ToolsController && window.BY_ToolsController.resetToolSelection) {" +
													  " BY_ToolsController.resetToolSelection();" +
													  " }");
								}
							}
							
							
						}
					}
				} catch (Exception e) {
					// If the home click throws, control returns to content through the logic
					// controller's runnable on the main page; a failure there is swallowed.
					if (nativeButton.androidButtonID == EBookPageView.this.HOME_BUTTON) {
						try {
							Runnable runnable = EBookNativeLogicController.getInstance().backToContent(EBookPageView.this.abacusActivityHandler, EBookPageView.this.eBookPageWebView);
							runnable.run();
						} catch (Exception subE) { }
					}
				}
			}
		});
	}
	
	private void createSplitPaneNativeButton(final EBookNativeButton eBookNativeButton) {
		final ImageButtonEx imageButton = (ImageButtonEx) findViewById(eBookNativeButton.androidButtonID);
		eBookNativeButton.imageButton = imageButton;
		eBookNativeButton.imageButton.setImageResource(eBookNativeButton.getOffImage());
		imageButton.setVisibility(View.INVISIBLE);
		
		imageButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					EBookNativeButton nativeButton = EBookPageView.this.splitPaneButtonMap.get(v.getId());
					if (nativeButton != null && (nativeButton.getDimImage() == null || (nativeButton.imageButton.getImageResource() != nativeButton.getDimImage().intValue()))) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							nativeButton.imageButton.setImageResource(nativeButton.getOnImage());
						}
						else if (event.getAction() == MotionEvent.ACTION_UP) {
							nativeButton.imageButton.setImageResource(nativeButton.getOffImage());
						}
					}
				} catch (Exception e) { }
				
				return false;
			}
		});
		
		imageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This handler has no MDM check; the close buttons send the home action with a
				// true argument to the split pane.
				EBookNativeButton nativeButton = EBookPageView.this.splitPaneButtonMap.get(v.getId());
				if (nativeButton == EBookPageView.this.splitPaneCloseHoriNativeButton || nativeButton == EBookPageView.this.splitPaneCloseVertNativeButton) {
					// Trigger the home button action with the close flag in the split pane
					EBookNativeButton homeButton = EBookPageView.this.nativeButtonIDMap.get(HOME_BUTTON);
					EBookPageView.this.splitPaneWebView.loadUrl("javascript: BY_NativeButtonsController.button" + homeButton.buttonIndex + "ActionPerformed(true);");
				}
				else {
					// Left or top activates the main page and right or bottom the split pane;
					// clicking the side already active does nothing.
					if (nativeButton == EBookPageView.this.splitPaneLeftNativeButton || nativeButton == EBookPageView.this.splitPaneTopNativeButton) {
						if (EBookPageView.this.currentActiveMode == EBookActiveMode.SPLIT_PANE_ACTIVE) {
							// Passing true lets setActiveMode move a latched non-drawing tool to
							// the new pane before the toolbar is redrawn for it.
							EBookPageView.this.setActiveMode(EBookActiveMode.MAIN_PAGE_ACTIVE, true);
							EBookPageView.this.checkNativeButtons();
						}
					}
					else if (nativeButton == EBookPageView.this.splitPaneRightNativeButton || nativeButton == EBookPageView.this.splitPaneBottomNativeButton) {
						if (EBookPageView.this.currentActiveMode == EBookActiveMode.MAIN_PAGE_ACTIVE) {
							EBookPageView.this.setActiveMode(EBookActiveMode.SPLIT_PANE_ACTIVE, true);
							EBookPageView.this.checkNativeButtons();
						}
					}
				}
			}
		});
	}
	
	/**
	 * Reads the active pane's array and returns true at the first child whose flag is "true";
	 * returns false when the array is shorter than every child index or all flags are false.
	 */
	private boolean isEitherOneChildButtonVisible(EBookNativeButton[] groupIndexArray) {
		String[] visibleButtonsArr;
		if (this.currentActiveMode == EBookActiveMode.MAIN_PAGE_ACTIVE) { 
			visibleButtonsArr = this.visibleButtonsArray; 
		}
		else { 
			visibleButtonsArr = this.splitPaneVisibleButtonsArray; 
		}
		boolean isEitherOneButtonVisible = false;
		
		for (EBookNativeButton nativeButton : groupIndexArray) {
			final int buttonIndex = Integer.valueOf(nativeButton.buttonIndex);
			if (visibleButtonsArr.length > buttonIndex) {
				isEitherOneButtonVisible = Boolean.parseBoolean(visibleButtonsArr[buttonIndex]);
				
				// Stop at the first visible child button
				if (isEitherOneButtonVisible) {
					return isEitherOneButtonVisible;
				}
			}
		}
		
		return isEitherOneButtonVisible;
	}
	
	/**
	 * The group button is hidden when it has no visible child and no dim image, when no group is
	 * set, or when it is the expanded group. Otherwise it is shown dimmed or off.
	 */
	private NextNativeButtonPosition checkGroupNativeButtonStatus(final EBookNativeButton groupNativeButton, final EBookNativeButton[] groupButtonIDIndexArray, NextNativeButtonPosition position) {
		final boolean isEitherOneButtonVisible = isEitherOneChildButtonVisible(groupButtonIDIndexArray);
		// Check the current group button is visible or not.
		if ((!isEitherOneButtonVisible && groupNativeButton.getDimImage() == null) || this.currentDisplayingGroupButton == null || this.currentDisplayingGroupButton == groupNativeButton) {
			// In the flat and expanded cases the children below take the group button's place.
			position = this.resetNativeButtonPositions(position, groupNativeButton, false, BUTTON_WIDTH);
		}
		else {
			if (!isEitherOneButtonVisible && groupNativeButton.getDimImage() != null) {
				groupNativeButton.imageButton.setImageResource(groupNativeButton.getDimImage());
			}
			else {
				groupNativeButton.imageButton.setImageResource(groupNativeButton.getOffImage());
			}
			
			position = this.resetNativeButtonPositions(position, groupNativeButton, true, BUTTON_WIDTH);
		}
		
		// Check the group button's children button visibility
		for (EBookNativeButton eBookNativeButton : groupButtonIDIndexArray) {
			// The child is looked up again in nativeButtonIDMap by ID, which yields the same
			// object registered in initializeLayout.
			int buttonID = eBookNativeButton.androidButtonID;
			EBookNativeButton nativeButton = this.nativeButtonIDMap.get(buttonID);
			// Child buttons are shown only when no group or this group is being displayed.
			if ((this.currentDisplayingGroupButton == null) || this.currentDisplayingGroupButton == groupNativeButton) {
				position = this.checkNativeButtonStatus(nativeButton, position);
			}
			else {
				position = resetNativeButtonPositions(position, nativeButton, false, BUTTON_WIDTH);
			}
		}
		
		return position;
	}
	
	/**
	 * Resolves one button's image and slot: force-hidden buttons are hidden outright; otherwise
	 * the active pane's flag decides. A hidden button with a dim image is shown dimmed in its
	 * slot, and one without is hidden with no slot.
	 */
	private NextNativeButtonPosition checkNativeButtonStatus(final EBookNativeButton nativeButton, NextNativeButtonPosition position) {
		if (this.mobileForceHideMap.contains(nativeButton.androidButtonID)) {
			position = this.resetNativeButtonPositions(position, nativeButton, false, BUTTON_WIDTH);
		}
		else {
			String[] visibleButtonsArr;
			if (this.currentActiveMode == EBookActiveMode.MAIN_PAGE_ACTIVE) { 
				visibleButtonsArr = this.visibleButtonsArray; 
			}
			else { 
				visibleButtonsArr = this.splitPaneVisibleButtonsArray; 
			}
			final int buttonIndex = Integer.valueOf(nativeButton.buttonIndex);
			
			boolean isVisible = false;
			if (visibleButtonsArr.length > buttonIndex) {
				isVisible = Boolean.parseBoolean(visibleButtonsArr[buttonIndex]);
			}
			
			// Traced: button 5 with a dim image and flag "false" is shown dimmed and takes a 36 dp
			// slot, while button 3, which has no dim image, is hidden and the next button takes
			// its place.
			if (!isVisible && nativeButton.getDimImage() != null) {
				nativeButton.imageButton.setImageResource(nativeButton.getDimImage());
			}
			else if (this.selectedButtonID == nativeButton.androidButtonID) {
				nativeButton.imageButton.setImageResource(nativeButton.onImage);
			}
			else {
				nativeButton.imageButton.setImageResource(nativeButton.getOffImage());
			}
			
			if (!isVisible && nativeButton.getDimImage() == null) {
				isVisible = false;
			}
			else {
				isVisible = true;
			}
			
			position = this.resetNativeButtonPositions(position, nativeButton, isVisible, BUTTON_WIDTH);
		}
		
		return position;
	}
	
	/**
	 * Maps the 120, 160 and 240 dpi buckets to CLOSE, MEDIUM and FAR zoom density, with MEDIUM for
	 * any other density. JavaScript must stay enabled because every button action is sent as a
	 * javascript: URL.
	 */
	private void resetWebViewSetting(final WebView webView, boolean zoomable, boolean transparentBG) {
		final int screenDensity = this.getResources().getDisplayMetrics().densityDpi;
		WebSettings.ZoomDensity zoomDensity = WebSettings.ZoomDensity.MEDIUM;
		switch (screenDensity) {
			case 120:
				zoomDensity = WebSettings.ZoomDensity.CLOSE;
				break;
			case 160:
				zoomDensity = WebSettings.ZoomDensity.MEDIUM;
				break;
			case 240:
				zoomDensity = WebSettings.ZoomDensity.FAR;
				break;
		}
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		webView.getSettings().setSaveFormData(false);
		webView.getSettings().setSavePassword(false);
		// Zoom, overview mode and wide viewport all follow the zoomable flag, so the tools views
		// render unscaled at their own size.
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setSupportMultipleWindows(false);
		webView.getSettings().setDefaultZoom(zoomDensity);
		webView.getSettings().setSupportZoom(zoomable);
		webView.getSettings().setBuiltInZoomControls(zoomable);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setLoadWithOverviewMode(zoomable);
		webView.getSettings().setUseWideViewPort(zoomable);
		webView.setInitialScale(1);
		
		// Transparent tools views let the page show through around the tool content.
		if (transparentBG) {
			webView.setBackgroundColor(Color.TRANSPARENT);
			webView.getBackground().setAlpha(0);
		}
		
		// Returning false from onJsAlert lets WebView handle alerts in its default way.
		webView.setWebChromeClient(new WebChromeClient() {
			
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				return false;
			}
		});
		
		// Returning false keeps navigations inside this WebView instead of handing them to another
		// app.
		webView.setWebViewClient(new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}
		});
	}
	
	/**
	 * Converts the stored setting into absolute layout params against the full screen size.
	 * Percentages of 100 or more become MATCH_PARENT; a non-numeric string throws from
	 * Integer.valueOf, which this method does not catch.
	 */
	private void setNativeToolsPosition(final WebView activeToolsView, final NativeToolsSetting nativeToolsSetting) {
		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		int viewWidth, viewHeight;
		
		if (nativeToolsSetting.width.endsWith("%")) {
			final String percent = nativeToolsSetting.width.substring(0, nativeToolsSetting.width.length() - 1);
			final int percentInt = Integer.valueOf(percent);
			
			if (percentInt >= 100) {
				viewWidth = LayoutParams.MATCH_PARENT;
			}
			else {
				final int screenWidth = metrics.widthPixels;
				// Percentages are of screen pixels with integer division; 50% of 1080 px gives 540
				// px.
				viewWidth = (screenWidth * percentInt) / 100;
			}
		}
		else {
			// Plain numbers are dp and are scaled to pixels by density.
			viewWidth = (int) (Integer.valueOf(nativeToolsSetting.width) * metrics.density);
		}
		
		if (nativeToolsSetting.height.endsWith("%")) {
			final String percent = nativeToolsSetting.height.substring(0, nativeToolsSetting.height.length() - 1);
			final int percentInt = Integer.valueOf(percent);
			
			if (percentInt >= 100) {
				viewHeight = LayoutParams.MATCH_PARENT;
			}
			else {
				final int screenHeight = metrics.heightPixels;
				viewHeight = (screenHeight * percentInt) / 100;
			}
		}
		else {
			viewHeight = (int) (Integer.valueOf(nativeToolsSetting.height) * metrics.density);
		}
		
		LayoutParams layoutParams = new LayoutParams(viewWidth, viewHeight);
		layoutParams.addRule(ALIGN_PARENT_TOP);
		
		if (nativeToolsSetting.bottom >= 0) {
			// A bottom offset is turned into a top margin. Traced: screen height 1920 px, a 50%
			// height of 960 px and bottom 10 dp at density 2 give 1920 - 960 - 20 = 940 px.
			layoutParams.topMargin = (int) (metrics.heightPixels - viewHeight - (nativeToolsSetting.bottom * metrics.density));
		}
		else {
			layoutParams.topMargin = (int) (nativeToolsSetting.top * metrics.density);
		}
		
		// A right offset anchors the view to the right edge; otherwise it is anchored left with
		// the left offset.
		if (nativeToolsSetting.right >= 0) {
			layoutParams.addRule(ALIGN_PARENT_RIGHT);
			layoutParams.rightMargin = (int) (nativeToolsSetting.right * metrics.density);
		}
		else {
			layoutParams.addRule(ALIGN_PARENT_LEFT);
			layoutParams.leftMargin = (int) (nativeToolsSetting.left * metrics.density);
		}
		
		activeToolsView.setLayoutParams(layoutParams);
	}
	
	/**
	 * Sleeps on the application's worker pool so the UI thread is not blocked, then posts the
	 * runnable to the UI handler; an interrupted sleep is swallowed and the runnable is still
	 * posted.
	 */
	private void executeWithDelay(final Runnable runnable, final long milliSecond) {
		ApplicationSetting.getInstance().getWorkingThreadPool().submit(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(milliSecond);
				} catch (Exception e) { }
				
				EBookPageView.this.abacusActivityHandler.getUIHandler().post(runnable);
			}
		});
	}
	
	/**
	 * Filters raw touches before the gesture detector. With multi-touch disabled, events with two
	 * or more pointers are dropped; a second finger going down or up is handled here, and
	 * everything else goes to the detector.
	 */
	private final class TouchListener implements View.OnTouchListener {
		private final GestureDetector gestureDetector;
		private final WebView activeWebView;
		
		public TouchListener(final WebView webView, GestureDetector listener) {
			this.activeWebView = webView;
			this.gestureDetector = listener;
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean consumed = false;
			
			if (event.getPointerCount() < 2 || enableMultipleTouch) {
				// A pointer-down with two pointers sets PAUSE_ON_SCROLL_ACTION in the page script,
				// and a pointer-up tells the page to rescale; both are skipped while a drawing or
				// zoom tool is selected.
				if (event.getPointerCount() == 2 && (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN)) {
					final boolean isDrawingOn = isDrawingToolSelected();
					if (!isDrawingOn) {
						if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
							noticeWebViewResized(this.activeWebView);
						}
						else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
							this.activeWebView.loadUrl("javascript: if (window.BY_ToolsController) { BY_ToolsController.PAUSE_ON_SCROLL_ACTION = true; }");
						}
					}
				}
				else {
					// The detector's result is returned, so the WebView keeps handling touches
					// unless a gesture callback returns true.
					consumed = this.gestureDetector.onTouchEvent(event);
				}
			}
	 		
			return consumed;
		}
	}
	
	/**
	 * True when the latched button is the zoom button or one of the drawing group children; used
	 * to keep drawing tools across panes and to suppress swipe page turns.
	 */
	private boolean isDrawingToolSelected() {
		boolean isDrawingTools = false;
		
		if (this.selectedButtonID != ZOOM_BUTTON) {
			for (EBookNativeButton nativeButton : this.drawingImageIndexArray) {
				if (this.selectedButtonID == nativeButton.androidButtonID) {
					isDrawingTools = true;
					break;
				}
			}
		}
		else {
			isDrawingTools = true;
		}
		
		return isDrawingTools;
	}
	
	/**
	 * Chooses the side from the cursor's runtime class, so group layout code works with either
	 * cursor.
	 */
	private NextNativeButtonPosition resetNativeButtonPositions(NextNativeButtonPosition position, final EBookNativeButton nativeButton, boolean visible, int buttonWidth) {
		if (position instanceof NextNativeButtonLeftPosition) {
			return this.resetLeftNativeButtonPositions((NextNativeButtonLeftPosition) position, nativeButton.imageButton, visible, buttonWidth);
		}
		else {
			return this.resetRightNativeButtonPositions((NextNativeButtonRightPosition) position, nativeButton.imageButton, visible, buttonWidth);
		}
	}
	
	/**
	 * A hidden button keeps its old margin and does not move the cursor. Traced: nextLeft 72 at
	 * density 2 sets a left margin of 144 px and moves the cursor to 108 dp.
	 */
	private NextNativeButtonLeftPosition resetLeftNativeButtonPositions(NextNativeButtonLeftPosition position, final ImageButtonEx nativeButton, boolean visible, int buttonWidth) {
		if (!visible) {
			nativeButton.setVisibility(View.INVISIBLE);
		}
		else {
			nativeButton.setVisibility(View.VISIBLE);
			
			final DisplayMetrics metrics = getResources().getDisplayMetrics();
			RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) nativeButton.getLayoutParams();
			imageParams.leftMargin = (int) (position.nextLeft * metrics.density);
			nativeButton.setLayoutParams(imageParams);
			
			position.nextLeft += buttonWidth;
		}
		
		return position;
	}
	
	/**
	 * Same rule measured from the right edge: the margin is nextRight times density, and only
	 * visible buttons advance the cursor.
	 */
	private NextNativeButtonRightPosition resetRightNativeButtonPositions(NextNativeButtonRightPosition position, final ImageButtonEx nativeButton, boolean visible, int buttonWidth) {
		if (!visible) {
			nativeButton.setVisibility(View.INVISIBLE);
		}
		else {
			nativeButton.setVisibility(View.VISIBLE);
			
			final DisplayMetrics metrics = getResources().getDisplayMetrics();
			RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) nativeButton.getLayoutParams();
			imageParams.rightMargin = (int) (position.nextRight * metrics.density);
			nativeButton.setLayoutParams(imageParams);
			
			position.nextRight += buttonWidth;
		}
		
		return position;
	}
	
	/**
	 * Activates the pane that was touched and turns horizontal flings into page turns.
	 */
	private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Swipe thresholds in pixels and pixels per second, compared with raw event distances and
		 * velocity.
		 */
		private static final int SWIPE_MIN_DISTANCE = 120;
		private static final int SWIPE_THRESHOLD_VELOCITY = 200;
		private int orginialScrollX = 0;
		private final WebView activeWebView;
		
		public GestureListener(final WebView webView) {
			this.activeWebView = webView;
		}
		
		@Override
		public boolean onDown(MotionEvent e) {
			// Records the scroll position when the finger goes down; onFling reads the current
			// value again before testing it.
			this.orginialScrollX = this.activeWebView.getScrollX();
			
			// Touching the inactive pane makes it active and redraws the toolbar for that pane's
			// visibility array.
			if (this.activeWebView == EBookPageView.this.eBookPageWebView && EBookPageView.this.currentActiveMode != EBookActiveMode.MAIN_PAGE_ACTIVE) {
				EBookPageView.this.setActiveMode(EBookActiveMode.MAIN_PAGE_ACTIVE, true);
				EBookPageView.this.checkNativeButtons();
			}
			else if (this.activeWebView == EBookPageView.this.splitPaneWebView && EBookPageView.this.currentActiveMode != EBookActiveMode.SPLIT_PANE_ACTIVE) {
				EBookPageView.this.setActiveMode(EBookActiveMode.SPLIT_PANE_ACTIVE, true);
				EBookPageView.this.checkNativeButtons();
			}
			
			return false;
		}
		
		/**
		 * Returning true makes the detector report the second tap as handled, so TouchListener
		 * consumes that event instead of leaving it to the WebView.
		 */
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return true;
		};
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean consumed = false;
			
			final boolean isDrawingOn = EBookPageView.this.isDrawingToolSelected();
			if (!isDrawingOn) {
				// Swipes are ignored while a drawing or zoom tool is selected, so strokes do not
				// turn pages.
				this.orginialScrollX = this.activeWebView.getScrollX();
				
				// Handle left-right swipes
				if ((Math.abs(e2.getY() - e1.getY()) < 50)) {
					// Left swipe
					if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
						// Traced: a fling from x 600 to x 400 with 20 px vertical drift and
						// velocity 900 px/s is a left swipe and sends the next-page action, unless
						// button 0 currently shows its dim image.
						boolean pass = true;
						
						EBookNativeButton nextButton = EBookPageView.this.nativeButtonIDMap.get(EBookPageView.this.NEXT_BUTTON);
						if (pass && !nextButton.imageButton.getImageResource().equals(nextButton.getDimImage())) {
							this.activeWebView.loadUrl("javascript:BY_NativeButtonsController.button" + nextButton.buttonIndex + "ActionPerformed();");
							consumed = true;
						}
					}
					// Right swipe
					else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
						EBookNativeButton prevButton = EBookPageView.this.nativeButtonIDMap.get(EBookPageView.this.PREV_BUTTON);
						// A right swipe turns back only when the page is scrolled fully left, so
						// swiping while scrolled inside a wide page does not go back a page.
						if ((this.orginialScrollX == 0) && !prevButton.imageButton.getImageResource().equals(prevButton.getDimImage())) {
							this.activeWebView.loadUrl("javascript:BY_NativeButtonsController.button" + prevButton.buttonIndex + "ActionPerformed();");
							consumed = true;
						}
					}
				}
			}
			
			return consumed;
		}
	}
	
	/**
	 * Names the six WebView roles held by this view: page, text search and tools for each of the
	 * two panes.
	 */
	public enum EBookWebViewType {
		MAIN_PAGE, SPLIT_PANE_PAGE, TEXT_SEARCH, SPLIT_PANE_TEXT_SEARCH, TOOLS, SPLIT_PANE_TOOLS 
	}
	
}
