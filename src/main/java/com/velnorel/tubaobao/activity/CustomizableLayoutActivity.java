/*
 * Builds data-entry and detail forms at run time from a layout definition the server returns, then
 * reads user input back out of the generated components. Each open* method stores the entity
 * context and request parameters and hands them to loadLayout. On a good response, loadLayout goes
 * through buildLayoutView, addSections, addSection, addCellComponent and createComponent, and
 * every shown component is registered in components and in per-type maps keyed by field name.
 * validateRequired, collectFormData and onActivityResult all work from those registries, so a
 * layout must have loaded before any of them runs. Page status, the last location fix and the
 * scan-code flags are static, so they are shared with every instance and with the static read-only
 * builder loadReadOnlyLayout.
 */
package com.velnorel.tubaobao.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.popup.menu.listener.OperItemClickListener;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.common.LocalFilesActivity;
import com.velnorel.tubaobao.activity.crm.account.AccountContactCompositeCreateActivity;
import com.velnorel.tubaobao.activity.crm.account.AccountEventCommentView;
import com.velnorel.tubaobao.activity.crm.event.EventBigImgsActivity;
import com.velnorel.tubaobao.activity.crm.event.EventImgFileListActivity;
import com.velnorel.tubaobao.activity.crm.lookup.LookupEntityListActivity;
import com.velnorel.tubaobao.activity.crm.lookup.MultiLinkageLookupActivity;
import com.velnorel.tubaobao.activity.crm.lookup.MultipleReferenceListActiviry;
import com.velnorel.tubaobao.activity.customizable.ActionCallback;
import com.velnorel.tubaobao.activity.customizable.GenericDetailEditListActivity;
import com.velnorel.tubaobao.activity.customizable.GenericDetailListActivity;
import com.velnorel.tubaobao.activity.customizable.GenericHomePageActivity;
import com.velnorel.tubaobao.activity.customizable.GenericSingleDetailActivity;
import com.velnorel.tubaobao.activity.customizable.ValueCallback2;
import com.velnorel.tubaobao.adapter.CustomizableEditListAdapter;
import com.velnorel.tubaobao.adapter.CustomizableListViewAdapter;
import com.velnorel.tubaobao.adapter.ItemClickListener;
import com.velnorel.tubaobao.layout.components.customizable.AttachmentComponent;
import com.velnorel.tubaobao.layout.components.customizable.BooleanComponent;
import com.velnorel.tubaobao.layout.components.customizable.Cell;
import com.velnorel.tubaobao.layout.components.customizable.CustomizableLayout;
import com.velnorel.tubaobao.layout.components.customizable.CustomizableLayoutSection;
import com.velnorel.tubaobao.layout.components.customizable.DatePickerComponent;
import com.velnorel.tubaobao.layout.components.customizable.LocationComponent;
import com.velnorel.tubaobao.layout.components.customizable.LookupComponent;
import com.velnorel.tubaobao.layout.components.customizable.LookupMultipleComponent;
import com.velnorel.tubaobao.layout.components.customizable.MobileBaseLayoutComponent;
import com.velnorel.tubaobao.layout.components.customizable.MoneyComponent;
import com.velnorel.tubaobao.layout.components.customizable.MultiOptionComponent;
import com.velnorel.tubaobao.layout.components.customizable.NumberComponent;
import com.velnorel.tubaobao.layout.components.customizable.Option;
import com.velnorel.tubaobao.layout.components.customizable.PickListComponent;
import com.velnorel.tubaobao.layout.components.customizable.PictureComponent;
import com.velnorel.tubaobao.layout.components.customizable.TextAreaComponent;
import com.velnorel.tubaobao.layout.components.customizable.TextComponent;
import com.velnorel.tubaobao.model.CustomizableLayoutField;
import com.velnorel.tubaobao.model.CustomizableLayoutJsonEntity;
import com.velnorel.tubaobao.model.CustomizableListViewJsonEntity;
import com.velnorel.tubaobao.model.ID;
import com.velnorel.tubaobao.model.MappingDataJsonEntity;
import com.velnorel.tubaobao.model.PickListEntry;
import com.velnorel.tubaobao.model.SerializableMap;
import com.velnorel.tubaobao.model.generic.DraftRecordEntity;
import com.velnorel.tubaobao.utils.ActivityTransitionUtils;
import com.velnorel.tubaobao.utils.DateFormatUtil;
import com.velnorel.tubaobao.utils.DensityUtils;
import com.velnorel.tubaobao.utils.DialogUtils;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.ImageUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.LocationListenerImpl;
import com.velnorel.tubaobao.utils.LogUtils;
import com.velnorel.tubaobao.utils.NoScrollListView;
import com.velnorel.tubaobao.utils.StringUtils;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.click.DebouncedClickListener;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;
import com.velnorel.tubaobao.utils.id.IdGenerator;
import com.velnorel.tubaobao.utils.loader.DownloadFailureListener;
import com.velnorel.tubaobao.utils.loader.DownloadProgressListener;
import com.velnorel.tubaobao.utils.loader.FileDownloader;
import com.velnorel.tubaobao.utils.loader.ImageLoader;
import com.velnorel.tubaobao.utils.loader.TransferSuccessListener;
import com.velnorel.tubaobao.widget.FlowLayout;
import com.velnorel.tubaobao.widget.GoogleIconTextView;
import com.velnorel.tubaobao.widget.multimedia.PhotoView;
import com.velnorel.tubaobao.widget.popup.PopupMenuHelper;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses choose a mode by calling setPageStatus and then one of the open* methods, and they
 * register save, delete and back handlers. isCopyQuoteEnabled and getCopyQuoteFlag are the
 * overridable hooks that change what is requested and how schedule picklists are filtered.
 */
public class CustomizableLayoutActivity extends BaseActivity {

	/**
	 * 详情页面状态，有NEWPAGE、EDITPAGE、READONLYPAGE三种
	 */
	private static String pageStatus;

	/** 定位得到的经纬度，以逗号分隔 */
	private static String locationCoordinates;

	/** 定位得到的地址 */
	private static String locationAddress;

	/**
	 * Overwritten by every bindLocation call, so these hold the edit text and save field of the
	 * last editable location component built. Being static, they outlive the activity that created
	 * them.
	 */
	private static EditText locationEditText;
	private static TextView locationSaveField;

	/**
	 * Shared static LayoutParams objects with weights 5 and 2. Every view given one of them shares
	 * that same object, so changing its fields changes all of those views.
	 */
	public static final LinearLayout.LayoutParams WEIGHTED_PARAMS_5 = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 5.0F);
	public static final LinearLayout.LayoutParams WEIGHTED_PARAMS_2 = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 2.0F);

	/**
	 * Filled in addCellComponent for each Location field and read by applyLocationResult. It is
	 * static and resetLayout does not clear it, so an entry stays until a later form registers the
	 * same field name.
	 */
	protected static Map<String, LocationComponent> locationComponentsByField = new HashMap<String, LocationComponent>();
	/**
	 * Auto-locating components that receive the address from the next accepted location result.
	 * resetLayout and onDestroy remove this activity's components so a later fix does not write
	 * into a discarded form.
	 */
	private static List<LocationComponent> pendingLocationComponents = new ArrayList<LocationComponent>();
	/**
	 * Set from the dynamic argument of startLocation. While it is true, applyLocationResult
	 * ignores every result, until a later startLocation(false, ...) clears it.
	 */
	private static boolean locationPending = false;

	//滚动到详情的控制器
	private static boolean scrollToDetailEnabled = false;

	//扫码模式
	private static boolean scanCodeMode = false;

	/**
	 * Created lazily in loadLayout just before the view is built. The lookup tap delay and the
	 * detail auto-scroll post to it, so both depend on a layout having loaded first.
	 */
	protected Handler uiHandler;

	/**
	 * Created once the detail edit list layout arrives in loadDetailSection. onActivityResult
	 * forwards request 7001 to it, and a lookup of c__chanpindalei on e__dj passes it a category.
	 */
	protected CustomizableEditListAdapter detailListAdapter;

	/**
	 * When set, its main and detail data are merged into the form and picklists read the raw field
	 * key. Attachments use the draft's IDs, and the save button text becomes "转记录".
	 */
	private DraftRecordEntity draftRecord;

	/** 标题栏的布局，并且带有保存按钮 */
	private View headerView;

	/** 主键的字段名 */
	private String idFieldName;

	/** Activity对象，用于设置对话框 */
	private Activity activity;

	/**
	 * Save listener from the latest open* call. The edit button passes it on when it reopens the
	 * same record in edit mode.
	 */
	private View.OnClickListener editClickListener;
	private View.OnClickListener backClickListener;
	private View.OnClickListener deleteClickListener;

	/**
	 * Exists only on NEWPAGE and EDITPAGE pages of a main entity that has a detail entity;
	 * otherwise it stays null and setAddDetailClickListener binds nothing.
	 */
	private Button addDetailButton;

	/**
	 * MediaStore row the camera is asked to write into. Only one is kept, so the most recent
	 * openCamera call decides which row the RESULT_OK branch reads back.
	 */
	private Uri cameraImageUri;

	/**
	 * Set in openAttachmentFiles. The result with code 1004 adds the chosen file to this
	 * component.
	 */
	private AttachmentComponent currentAttachment;

	/**
	 * Replaced on every startLocation call after the previous client is stopped, and stopped in
	 * onDestroy.
	 */
	private LocationClient mLocationClient;

	private String locationEntity;

	/** 实体对应的label，如「客户」、「订单」 */
	private String entityLabel;

	/**
	 * Component whose label scrollToComponent last turned red; its colour is restored when another
	 * component is focused.
	 */
	private MobileBaseLayoutComponent focusedComponent;

	/**
	 * Labels of the photo source menu. The click handler maps the chosen position back to an
	 * action through this list.
	 */
	private ArrayList<String> pickMenuItems;

	/**
	 * Receives onLayoutLoaded after each successful load and onLookupBackfilled after each lookup
	 * result.
	 */
	private LookupBackfillListener layoutListener;

	/**
	 * Layout definition from the last successful load; resetLayout sets it to null, so methods
	 * that read it need a loaded layout.
	 */
	protected CustomizableLayout layout;

	/** 界面的根布局 */
	protected RelativeLayout rootLayout;

	/** 可以滚动的内容布局 */
	protected ScrollView scrollView;

	/** 实体的名字，例如Contact、Account */
	protected String entityName;

	/** 表单数据 */
	protected Map<String, String> formData;

	/** 内容的布局 */
	protected LinearLayout contentLayout;

	/**
	 * Null for new records. Edit and read-only opens set it, and it is sent as the master ID for
	 * detail lists.
	 */
	protected String entityId;

	/** 当前界面上的所有组件 */
	protected ArrayList<MobileBaseLayoutComponent> components = new ArrayList<MobileBaseLayoutComponent>();

	/**
	 * Each map and list pair holds the same components; the maps are keyed by field name so
	 * onActivityResult can route a result to the field it was started for.
	 */
	protected Map<String, LookupComponent> lookupComponents = new HashMap<String, LookupComponent>();
	/**
	 * Same lookup components as the map above, in build order.
	 */
	protected ArrayList<LookupComponent> lookupComponentList = new ArrayList<LookupComponent>();
	/**
	 * Multi-select lookups, keyed by field name for the 2031 result.
	 */
	protected Map<String, LookupMultipleComponent> lookupMultipleComponents = new HashMap<String, LookupMultipleComponent>();
	protected ArrayList<LookupMultipleComponent> lookupMultipleList = new ArrayList<LookupMultipleComponent>();
	/**
	 * Picture components, keyed by field name for upload, delete and gallery results.
	 */
	protected Map<String, PictureComponent> pictureComponents = new HashMap<String, PictureComponent>();
	protected ArrayList<PictureComponent> pictureList = new ArrayList<PictureComponent>();
	/**
	 * Attachment components, keyed by field name for openAttachmentFiles.
	 */
	protected Map<String, AttachmentComponent> attachmentComponents = new HashMap<String, AttachmentComponent>();
	protected ArrayList<AttachmentComponent> attachmentList = new ArrayList<AttachmentComponent>();

	/**
	 * Field definitions from the last load. collectFormData iterates them, so it cannot run before
	 * a load or after resetLayout.
	 */
	private List<CustomizableLayoutField> fields = null;
	/**
	 * Parallel to sectionHeaders: index i in both belongs to the same section, and a section
	 * without a title stores null as its header to keep the indexes aligned.
	 */
	protected List<LinearLayout> sectionLayouts = new ArrayList<LinearLayout>();
	protected List<View> sectionHeaders = new ArrayList<View>();

	/** 明细数据的集合 */
	private ArrayList<Map<String, String>> detailDataList = null;
	/**
	 * Flag kept for subclasses through isDetailSaved and setDetailSaved.
	 */
	private boolean detailSaved = false;

	/**
	 * Reset on every openRecordWithLayout call and set only when a non-empty relativeId is sent.
	 */
	protected boolean hasRelativeRecord = false;

	/**
	 * Per picture field, the stored URLs each followed by FileDownloader.ITEM_SEPARATOR; the
	 * component value is kept equal to this text.
	 */
	protected Map<String, StringBuffer> pictureBuffers = new HashMap<String, StringBuffer>();
	/**
	 * Per picture field, the URL list whose index the delete listener uses together with the flow
	 * layout child index.
	 */
	protected Map<String, ArrayList<String>> pictureFileNames = new HashMap<String, ArrayList<String>>();
	/**
	 * Gallery codes start at 0 and camera codes at 20, and each picture field takes the next pair
	 * in build order. The first picture field gets 0 and 20, the second gets 1 and 21.
	 */
	private int galleryRequestCode = 0;
	private int cameraRequestCode = 20;
	/**
	 * Field name to request code, used both to start the picker and to find the field a result
	 * belongs to.
	 */
	private Map<String, Integer> galleryRequestCodes = new HashMap<String, Integer>();
	private Map<String, Integer> cameraRequestCodes = new HashMap<String, Integer>();
	/**
	 * Keyed by photo path: false when an upload starts, true once either the success or the
	 * failure callback has run.
	 */
	protected Map<String, Boolean> uploadStatusMap = new HashMap<String, Boolean>();
	/**
	 * Field name to display label for lookup fields, passed to every lookup screen.
	 */
	private HashMap<String, String> createNameMap = new HashMap<String, String>();
	/**
	 * Display text of the last single-lookup result.
	 */
	private String lastLookupValue = "";
	/**
	 * Its field name is set by startLocation before each location request.
	 */
	LocationListenerImpl locationCallback = new LocationListenerImpl("customizableLayoutActivity");
	/**
	 * Only the first upload result of this activity shows a toast; after that it stays false.
	 */
	private boolean showUploadToast = true;

	/**
	 * Handed to the detail list adapter so detail rows can scroll this screen's scroll view to a
	 * component.
	 */
	private OnComponentFocusListener componentFocusListener = new OnComponentFocusListener() {
		@Override
		public void onComponentFocus(MobileBaseLayoutComponent curComponent) {
			scrollToComponent(curComponent);
		}
	};

	/**
	 * 校验必填字段
	 */
	protected boolean validateRequired() {
		// Walks components in display order and stops at the first required one that is empty. It
		// shows "<label>不能为空", scrolls to that component and returns false; true means every
		// required component passed. What counts as empty depends on the component type.
		for (MobileBaseLayoutComponent curComponent : components) {

			boolean isRequired = curComponent.getRequired();

			if (curComponent instanceof LookupComponent) {

				LookupComponent lookupComponent = (LookupComponent) curComponent;

				// The e__sk c__kehu lookup is judged by its display-field text instead of its ID.
				// It gets no touch binding in addCellComponent, and collectFormData sends the same
				// text as its -dValue.
				if ("e__sk".equals(lookupComponent.getEntityName())
						&& ("c__kehu".equals(lookupComponent.getFieldName()))) {
					String text = lookupComponent.getValueForDisplayField();
					if (isRequired) {
						if (text == null || "".equals(text.trim())) {
							ToastUtils.show(this, curComponent.getDisplayLable() + "不能为空");
							scrollToComponent(curComponent);
							return false;
						}
					}
				} else {

					// Other lookups are judged by the chosen record ID, so text without a chosen
					// record still counts as empty.
					String text = lookupComponent.getIdValue();

					if (isRequired) {
						if (text == null || "".equals(text.trim())) {
							ToastUtils.show(this, curComponent.getDisplayLable() + "不能为空");
							scrollToComponent(curComponent);
							return false;
						}
					}

				}

			} else if (curComponent instanceof LookupMultipleComponent) {
				LookupMultipleComponent lookupComponent = (LookupMultipleComponent) curComponent;

				// Multi-select lookups are also judged by their joined ID string.
				String text = lookupComponent.getIdValue();

				if (isRequired) {
					if (text == null || "".equals(text.trim())) {
						ToastUtils.show(this, curComponent.getDisplayLable() + "不能为空");
						scrollToComponent(curComponent);
						return false;
					}
				}

			} else if (curComponent instanceof LocationComponent) {
				LocationComponent locationComponent = (LocationComponent) curComponent;

				if (isRequired) {
					// A location counts as filled when its value has any non-blank text.
					if (locationComponent.getValue() == null || "".equals(locationComponent.getValue().trim())) {

						ToastUtils.show(this, curComponent.getDisplayLable() + "不能为空");
						scrollToComponent(curComponent);
						return false;
					}
				}

			} else if ("e__clrz".equals(curComponent.getEntityName())
					&& "c__xiacigenjinshijian".equals(curComponent.getFieldName())) {

				//未选择其他意向分类，则需要校验
				if (!isOtherCategorySelected()) {
					// This follow-up time field of e__clrz is required only while
					// isOtherCategorySelected is false. The picklist listener set in
					// addCellComponent changes its hint to match.
					if (isRequired) {
						if (curComponent.getValue() == null || "".equals(curComponent.getValue().trim())) {
							ToastUtils.show(this, curComponent.getDisplayLable() + "不能为空");
							scrollToComponent(curComponent);
							return false;
						}
					}
				}

			} else {

				// Values are trimmed first, so a value of only spaces counts as empty.
				if (isRequired) {
					if (curComponent.getValue() == null || "".equals(curComponent.getValue().trim())) {
						ToastUtils.show(this, curComponent.getDisplayLable() + "不能为空");
						scrollToComponent(curComponent);
						return false;
					}
				}
			}

		}

		return true;
	}

	/**
	 * 意向分类为「其他」时，「下次跟进时间」不强制填写
	 */
	private boolean isOtherCategorySelected() {
		// Returns true as soon as any picklist whose field name is c__yixiangfenlei holds the
		// stored value "3". The entity is not checked, and with no such picklist the result is
		// false.
		for (MobileBaseLayoutComponent curComponent : components) {

			if (curComponent instanceof PickListComponent) {

				PickListComponent pickListComponent = (PickListComponent) curComponent;

				if ("c__yixiangfenlei".equals(curComponent.getFieldName())) {
					String text = pickListComponent.getValue();
					if ("3".equals(text)) {
						return true;
					}
				}
			}

		}

		return false;
	}

	/** 是否有组件的值被修改 */
	protected boolean hasChanges() {
		// Visits every component without stopping early; the result is true if at least one
		// reports isChangeValue.
		boolean changed = false;
		for (MobileBaseLayoutComponent curComponent : components) {
			changed = curComponent.isChangeValue() ? true : changed;
		}

		return changed;
	}

	/**
	 * 收集表单数据
	 */
	protected HashMap<String, String> collectFormData(boolean isCamelCase, boolean includeDisplayName,
			boolean includeDisplayFieldValue) {
		// Builds the map sent on save and on the duplicate check. Keys are the bare field name, or
		// "Entity.field" when isCamelCase is set. Lookups also add "-value" with the ID and, when
		// either include flag is set and the display text is non-blank, "-dValue". For example, an
		// Account lookup c__kehu with ID 42 and display X in camel mode gives Account.c__kehu=42,
		// Account.c__kehu-value=42 and Account.c__kehu-dValue=X. Later puts overwrite earlier ones
		// with the same key.
		HashMap<String, String> fieldValues = new HashMap<String, String>();

		//1. 自动定位的字段，把定位信息写入
		for (CustomizableLayoutField field : this.fields) {
			// Fields without a type are skipped.
			if (field.getFieldType() == null || "".equals(field.getFieldType())) {
				continue;
			}

			// Uses the static locationAddress and locationCoordinates, so this reflects the most
			// recent accepted fix from any instance.
			if ("Location".equals(field.getFieldType()) && field.getAutoLocation()) {

				if (isCamelCase) {
					fieldValues.put(field.getEntityName() + "." + field.getFieldName(),
							locationAddress + FileDownloader.LOCATION_SEPARATOR + locationCoordinates);
				} else {
					fieldValues.put(field.getFieldName(),
							locationAddress + FileDownloader.LOCATION_SEPARATOR + locationCoordinates);
				}

			}

		}

		//2. 收集各组件的值
		for (MobileBaseLayoutComponent component : components) {
			if (component instanceof LookupComponent) {
				LookupComponent lookupComponent = (LookupComponent) component;

				if (isCamelCase) {
					fieldValues.put(component.getEntityName() + "." + component.getFieldName(), lookupComponent.getIdValue());
					fieldValues.put(component.getEntityName() + "." + component.getFieldName() + "-value", lookupComponent.getIdValue());
					if (((includeDisplayName || includeDisplayFieldValue))
							&& lookupComponent.getValueForDisplay() != null
							&& !"".equals(lookupComponent.getValueForDisplay().trim())) {
						fieldValues.put(component.getEntityName() + "." + component.getFieldName() + "-dValue", lookupComponent.getValueForDisplay());
					}
				} else {
					fieldValues.put(component.getFieldName(), lookupComponent.getIdValue());
					fieldValues.put(component.getFieldName() + "-value", lookupComponent.getIdValue());

					// For e__sk c__kehu the display-field text is always sent as -dValue. The
					// general rule just below overwrites it when an include flag is set and
					// getValueForDisplay is non-blank.
					if ("e__sk".equals(lookupComponent.getEntityName()) && "c__kehu".equals(lookupComponent.getFieldName())) {
						fieldValues.put(component.getFieldName() + "-dValue", lookupComponent.getValueForDisplayField());
					}

					if (((includeDisplayName || includeDisplayFieldValue))
							&& lookupComponent.getValueForDisplay() != null
							&& !"".equals(lookupComponent.getValueForDisplay().trim())) {
						fieldValues.put(component.getFieldName() + "-dValue", lookupComponent.getValueForDisplay());
					}
				}

				//多选字段
			} else if (component instanceof LookupMultipleComponent) {
				LookupMultipleComponent lookupComponent = (LookupMultipleComponent) component;

				if (isCamelCase) {
					fieldValues.put(component.getEntityName() + "." + component.getFieldName(), lookupComponent.getIdValue());
					fieldValues.put(component.getEntityName() + "." + component.getFieldName() + "-value", lookupComponent.getIdValue());
					if (((includeDisplayName || includeDisplayFieldValue))
							&& lookupComponent.getValueForDisplay() != null
							&& !"".equals(lookupComponent.getValueForDisplay().trim())) {
						fieldValues.put(component.getEntityName() + "." + component.getFieldName() + "-dValue", lookupComponent.getValueForDisplay());
					}
				} else {
					fieldValues.put(component.getFieldName(), lookupComponent.getIdValue());
					fieldValues.put(component.getFieldName() + "-value", lookupComponent.getIdValue());

					if (((includeDisplayName || includeDisplayFieldValue))
							&& lookupComponent.getValueForDisplay() != null
							&& !"".equals(lookupComponent.getValueForDisplay().trim())) {
						fieldValues.put(component.getFieldName() + "-dValue", lookupComponent.getValueForDisplay());
					}
				}
				//图片字段
			} else if (component instanceof PictureComponent) {
				PictureComponent pictureComponent = (PictureComponent) component;

				if (isCamelCase) {
					// In camel mode pictures, attachments and plain fields still write their
					// -dValue under the bare field name, not under "Entity.field".
					fieldValues.put(component.getEntityName() + "." + component.getFieldName(), pictureComponent.getValue());
					if (((includeDisplayName || includeDisplayFieldValue))
							&& pictureComponent.getValueForDisplay() != null
							&& !"".equals((pictureComponent.getValueForDisplay().trim()))) {

						fieldValues.put(component.getFieldName() + "-dValue", pictureComponent.getValueForDisplay());
					}
				} else {
					fieldValues.put(component.getFieldName(), pictureComponent.getValue());

					if (((includeDisplayName || includeDisplayFieldValue))
							&& pictureComponent.getValueForDisplay() != null
							&& !"".equals((pictureComponent.getValueForDisplay().trim()))) {

						fieldValues.put(component.getFieldName() + "-dValue", pictureComponent.getValueForDisplay());
					}
				}

				//附件字段
			} else if (component instanceof AttachmentComponent) {
				AttachmentComponent attachmentComponent = (AttachmentComponent) component;

				if (isCamelCase) {
					// Attachments send the component's attachment buffer as text instead of
					// getValue.
					fieldValues.put(component.getEntityName() + "." + component.getFieldName(), attachmentComponent.getInitAttachmentBuffter().toString());
					if (((includeDisplayName || includeDisplayFieldValue))
							&& attachmentComponent.getValueForDisplay() != null
							&& !"".equals(attachmentComponent.getValueForDisplay().trim())) {

						fieldValues.put(component.getFieldName() + "-dValue", attachmentComponent.getValueForDisplay());
					}
				} else {
					fieldValues.put(component.getFieldName(), attachmentComponent.getInitAttachmentBuffter().toString());

					if (((includeDisplayName || includeDisplayFieldValue))
							&& attachmentComponent.getValueForDisplay() != null
							&& !"".equals(attachmentComponent.getValueForDisplay().trim())) {

						fieldValues.put(component.getFieldName() + "-dValue", attachmentComponent.getValueForDisplay());
					}
				}

			} else if (component instanceof TextComponent && !((TextComponent) component).isReadable()) {
				//略过不可阅读的文本框
				continue;
			} else {

				// Plain components send getValue; TextComponents that are not readable were
				// skipped by the branch above.
				if (isCamelCase) {

					fieldValues.put(component.getEntityName() + "." + component.getFieldName(), component.getValue());
					if ((includeDisplayName || includeDisplayFieldValue)
							&& component.getValueForDisplay() != null
							&& !"".equals(component.getValueForDisplay().trim())) {
						fieldValues.put(component.getFieldName() + "-dValue", component.getValueForDisplay());
					}
				} else {

					fieldValues.put(component.getFieldName(), component.getValue());
					if ((includeDisplayName || includeDisplayFieldValue)
							&& component.getValueForDisplay() != null
							&& !"".equals(component.getValueForDisplay().trim())) {
						fieldValues.put(component.getFieldName() + "-dValue", component.getValueForDisplay());
					}
				}

				//日期组件使用显示的日期值
				if (includeDisplayFieldValue) {
					// With includeDisplayFieldValue set, dates also write the shown date text
					// under the bare field name. In camel mode that is an extra key next to
					// "Entity.field".
					if (component instanceof DatePickerComponent) {
						fieldValues.put(component.getFieldName(), ((DatePickerComponent) component).getShowDateValue());
					}

				}
			}

		}

		//3.绑定主键
		if (isCamelCase) {
			// The record ID is copied from formData under the ID field name and omitted when
			// formData has no value for it. formData is non-null only after a successful load.
			if (formData.get(getIdFieldName()) != null) {
				fieldValues.put(entityName + "." + getIdFieldName(), formData.get(getIdFieldName()));
			}
		} else {
			if (formData.get(getIdFieldName()) != null) {
				fieldValues.put(getIdFieldName(), formData.get(getIdFieldName()));
			}
		}

		return fieldValues;
	}

	/**
	 * 设置明细的数据
	 */
	protected void setDetailData(ArrayList<Map<String, String>> detailData) {
		// Stores the list reference itself; loadLayout appends draft detail rows to it and the
		// NEWPAGE detail adapter is given it.
		this.detailDataList = detailData;
	}

	/**
	 * 获取明细的数据
	 */
	protected ArrayList<Map<String, String>> getDetailData() {
		return this.detailDataList;
	}

	/**
	 * Writes the static status, so it changes the mode for every instance and for createComponent;
	 * it has to be set before loadLayout builds the form.
	 */
	public void setPageStatus(String status) {
		pageStatus = status;
	}

	//取当前动作类型
	public String getPageStatus() {
		return pageStatus;
	}

	/**
	 * Both flags are static and stay set until the next call. They also change requests made by
	 * loadLayout, loadDetailSection, loadReadOnlyLayout and addDetailList.
	 */
	public static void setDetailFlags(boolean scrollToEnabled, boolean curScanCodeMode) {
		scrollToDetailEnabled = scrollToEnabled;
		scanCodeMode = curScanCodeMode;
	}

	public boolean isScrollToDetailEnabled() {
		return scrollToDetailEnabled;
	}

	public static boolean isScanCodeMode() {
		return scanCodeMode;
	}

	/**
	 * 设置标题栏的标题
	 */
	public void setHeaderTitle(String title) {
		// Does nothing before buildLayoutView creates headerView. With a draft loaded, the save
		// button text becomes "转记录".
		if (headerView != null) {
			((TextView) headerView.findViewById(R.id.customizable_layout_header_title_tv)).setText(title);
			if (draftRecord != null) {
				((Button) headerView.findViewById(R.id.customizable_layout_header_saveBtn)).setText("转记录");
			}
		}
	}

	/**
	 * Set from the layout response, so it is null before the first successful load.
	 */
	public String getIdFieldName() {
		return idFieldName;
	}

	/**
	 * 获取布局中主键的值
	 */
	public String getEntityId() {
		return entityId;
	}

	/**
	 * 获取明细实体的名称
	 */
	public String getDetailEntityName() {
		// Returns the detail entity only for a main entity with a non-empty detail name, otherwise
		// null. It dereferences layout, so it needs a loaded layout.
		if (layout.isMainEntity() && layout.getDetailEntityName() != null && !layout.getDetailEntityName().equals("")) {
			return layout.getDetailEntityName();
		} else {
			return null;
		}
	}

	public boolean isDetailSaved() {
		return detailSaved;
	}

	public void setDetailSaved(boolean detailSaved) {
		this.detailSaved = detailSaved;
	}

	protected List<MobileBaseLayoutComponent> getComponents() {
		return components;
	}

	/**
	 * 查找指定组件
	 */
	protected MobileBaseLayoutComponent findComponent(String entityName, String fieldName) {
		// Matches entity and field name ignoring case and returns the first hit, or null.
		// entityName must not be null because equalsIgnoreCase is called on it.
		for (MobileBaseLayoutComponent component : getComponents()) {
			if (entityName.equalsIgnoreCase(component.getEntityName())
					&& fieldName.equalsIgnoreCase(component.getFieldName())) {
				return component;
			}
		}
		return null;
	}

	/**
	 * 详情编辑界面、新增界面的返回按钮
	 */
	public void setBackClickListener(View.OnClickListener onClickListener) {
		// Looks the button up inside rootLayout, so it only works after buildLayoutView.
		// loadLayout installs a finish() handler here on every load, replacing any earlier one.
		ImageView backImg = (ImageView) rootLayout.findViewById(R.id.customizable_layout_header_back_btn);

		if (backImg != null) {
			backClickListener = onClickListener;
			backImg.setOnClickListener(onClickListener);
		}
	}

	/**
	 * 详情编辑界面、新增界面的保存按钮
	 */
	public void setSaveClickListener(final View.OnClickListener onClickListener) {
		// The listener is wrapped in DebouncedClickListener so repeated taps do not all run; a
		// null listener turns taps into a no-op.
		Button saveBtn = (Button) rootLayout.findViewById(R.id.customizable_layout_header_saveBtn);

		if (saveBtn != null) {
			saveBtn.setOnClickListener(new DebouncedClickListener() {
				@Override
				protected void onDebouncedClick(View v) {
					if (onClickListener != null) {
						onClickListener.onClick(v);
					}
				}
			});
		}
	}

	/**
	 * 添加明细项目按钮
	 */
	public void setAddDetailClickListener(View.OnClickListener onClickListener) {
		//查看界面没有该按钮，所以不需要绑定
		if (("NEWPAGE".equals(pageStatus) || "EDITPAGE".equals(pageStatus)) && addDetailButton != null) {
			// buildLayoutView creates this button only on NEWPAGE and EDITPAGE pages, which is why
			// the status check matches.
			addDetailButton.setOnClickListener(onClickListener);
		}
	}

	/**
	 * 隐藏保存按钮
	 */
	protected void hideSaveButton() {
		// Like the other header helpers it searches rootLayout, so it needs a built layout.
		Button saveButton = (Button) rootLayout.findViewById(R.id.customizable_layout_header_saveBtn);

		if (saveButton != null) {
			saveButton.setVisibility(View.GONE);
		}
	}

	/**
	 * 隐藏编辑按钮
	 */
	protected void hideEditButton() {
		Button editButton = (Button) rootLayout.findViewById(R.id.customizable_layout_header_editBtn);

		if (editButton != null) {
			editButton.setVisibility(View.GONE);
		}
	}

	/**
	 * 隐藏底部布局
	 */
	protected void hideFooter() {
		// Tries the footer with details first, then the one without; addFooter only ever adds one
		// of the two.
		View view = findViewById(R.id.customizable_layout_footer_layout);
		if (view != null) {
			view.setVisibility(View.GONE);
		} else {
			view = findViewById(R.id.customizable_layout_footer_nd_layout);
			if (view != null) {
				view.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 绑定详情编辑按钮
	 */
	private void bindEditButton() {
		// The edit button captures the current activity, entity, ID and save listener, resets the
		// form, switches to EDITPAGE and reloads the same record. It hides the edit button once
		// the new layout is shown.
		Button editButton = (Button) rootLayout.findViewById(R.id.customizable_layout_header_editBtn);

		if (editButton != null) {
			editButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Captured before resetLayout, which sets entityName to null.
					Activity activity = CustomizableLayoutActivity.this.activity;
					String entityName = CustomizableLayoutActivity.this.entityName;
					String entityId = CustomizableLayoutActivity.this.entityId;
					View.OnClickListener saveClickListener = CustomizableLayoutActivity.this.editClickListener;

					resetLayout();

					// Must be set before the reload so buildLayoutView and addCellComponent build
					// editable components.
					pageStatus = "EDITPAGE";

					openEditRecordWithHistory(activity, entityName, entityId,
							"", "", "", saveClickListener, new OnPopMenuShowListener() {
								@Override
								public void onAnchorClick(View anchor) {
									hideEditButton();
								}
							});
				}
			});
		}
	}

	/**
	 * 创建一条包含草稿的新建记录
	 */
	protected void openNewRecordWithDraft(Activity activity, String entityName,
			DraftRecordEntity draftRecord, View.OnClickListener saveClickListener, OnPopMenuShowListener layoutShownListener) {
		// Sends only the entity name; the draft's data is merged over the server data in
		// loadLayout. The loadLayout flags mean editable, record colour, no bottom buttons,
		// location included.
		this.activity = activity;
		this.entityName = entityName;
		this.entityId = null;
		this.draftRecord = draftRecord;

		this.editClickListener = saveClickListener;

		RequestParams params = new RequestParams();
		params.put("entityName", this.entityName);

		loadLayout(activity, saveClickListener, layoutShownListener, params, null,
				false, true, false, true,
				getString(R.string.create_new_record));
	}

	/**
	 * When true, openRecordWithLayout sends the related ID as entityId, and openDetailEdit passes
	 * isCopyQuote to the detail editor.
	 */
	protected boolean isCopyQuoteEnabled() {
		return false;
	}

	//复制为报价的标识
	protected String getCopyQuoteFlag() {
		// Null or empty leaves schedule picklists unfiltered. "true" and any other value choose
		// opposite entry sets in filterPickListEntries and the forced schedule values 7 and 4.
		return null;
	}

	/**
	 * 创建一条新纪录，可传递关联记录ID以及历史ID
	 */
	protected void openRecordWithLayout(Activity activity, String entityName, String relativeId, String historyId,
			String layoutName, String workFlowStepId, String LZDtype,
			DraftRecordEntity draftRecord, View.OnClickListener saveClickListener, OnPopMenuShowListener layoutShownListener) {
		// Like the other open* methods it must assign activity first, because loadLayout reads
		// this.activity at once.
		this.activity = activity;
		this.entityName = entityName;
		this.draftRecord = draftRecord;
		this.entityId = null;

		this.editClickListener = saveClickListener;

		RequestParams params = new RequestParams();
		params.put("entityName", this.entityName);

		// Reset on every call so a previous related open does not carry over.
		hasRelativeRecord = false;

		//复制报价时使用entityId作为参数
		if (isCopyQuoteEnabled()) {
			params.put("entityId", relativeId);
		} else {
			params.put("relativeId", relativeId);
			if (relativeId != null && !"".equals(relativeId)) {
				hasRelativeRecord = true;
			}
		}
		//包含多个历史Id时不传递
		if (historyId != null && historyId.contains(",")) {
			// A comma-separated value such as "a,b" sends an empty historyId; a single ID or null
			// is sent as given, with null as empty.
			params.put("historyId", "");
		} else {
			params.put("historyId", historyId == null ? "" : historyId);
		}

		params.put("layoutType", layoutName == null ? "" : layoutName);
		params.put("workFlowStepId", workFlowStepId == null ? "" : workFlowStepId);

		// Sent as "related" only for e__lzd and only when non-empty.
		if ("e__lzd".equals(entityName) && !StringUtils.isEmpty(LZDtype)) {
			params.put("related", LZDtype);
		}

		loadLayout(activity, saveClickListener, layoutShownListener, params, null,
				false, true, false, true,
				getString(R.string.create_new_record));
	}

	/**
	 * 根据给定的参数构造界面显示内容
	 */
	protected void loadLayout(final Activity activity,
			final View.OnClickListener saveClickListener,
			final OnPopMenuShowListener layoutShownListener, RequestParams params, final Map<String, String> initData,
			final Boolean readOnly, final Boolean useRecordColor, final Boolean hasBottomButtons,
			final Boolean includeLocation, String title) {
		// Needs this.activity set by the calling open* method. The loading dialog is skipped when
		// the activity is already finishing.
		if (!this.activity.isFinishing()) {
			DialogUtils.showLoadingDialog(this.activity).show();
		}

		// The scan-code flag is static, so it comes from the last setDetailFlags call.
		if (isScanCodeMode()) {
			params.put("scanCode", "dinjin");
		}

		// Invalid JSON, an error, NotCurrentFZRError and NoFZRError each close the dialog, show a
		// message and finish the activity; only the last branch builds a form.
		HttpUtils.request("mobileApp/queryCustomizableLayout", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				Log.d("response:", response);

				// 判断是否设置布局
				if (!JsonUtil.isValidJson(response)) {
					DialogUtils.dismissLoadingDialog();
					ToastUtils.showToast(CustomizableLayoutActivity.this,
							R.string.backend_has_been_settings_layout);
					activity.finish();
				} else if (JsonUtil.hasError(response)) {
					// 含有错误信息
					String msg = JsonUtil.getErrorMessage(response);
					// The message "请求数据失败" is replaced by a resource string, and any other error
					// message is shown as sent.
					if (!"请求数据失败".equals(msg)) {
						DialogUtils.dismissLoadingDialog();
						ToastUtils.show(CustomizableLayoutActivity.this, msg);
						activity.finish();
					} else {
						DialogUtils.dismissLoadingDialog();
						ToastUtils.showToast(CustomizableLayoutActivity.this,
								R.string.backend_data_request_fail);
						activity.finish();
					}
				} else if (JsonUtil.hasKey(response, "NotCurrentFZRError")) {
					ToastUtils.show(CustomizableLayoutActivity.this,
							JsonUtil.getValue(response, "NotCurrentFZRError"));
					DialogUtils.dismissLoadingDialog();
					activity.finish();
				} else if (JsonUtil.hasKey(response, "NoFZRError")) {
					ToastUtils.show(CustomizableLayoutActivity.this,
							JsonUtil.getValue(response, "NoFZRError"));
					DialogUtils.dismissLoadingDialog();
					activity.finish();
				} else {
					// dynamic=true sets locationPending, so results are ignored until bindLocation
					// or a location tap calls startLocation(false, ...). Because buildLayoutView
					// runs after this call, an auto-location field on this form clears the flag
					// again.
					startLocation(true, "");

					CustomizableLayoutJsonEntity layoutJsonEntity = JsonUtil.parseLayoutEntity(response);
					System.out.println("cljEntity:" + layoutJsonEntity);
					entityLabel = layoutJsonEntity.getEntityLabel();

					// Created once and kept across loads; draft detail rows are appended on every
					// successful load.
					if (detailDataList == null) {
						detailDataList = new ArrayList<Map<String, String>>();
					}
					if (draftRecord != null) {
						List<Map<String, String>> detailData = draftRecord.getDetailData();
						if (detailData != null && detailData.size() > 0) {
							detailDataList.addAll(detailData);
						}
					}

					layout = layoutJsonEntity.getLayout();
					fields = layoutJsonEntity.getFields();
					idFieldName = layoutJsonEntity.getIdFieldName();

					// Three shapes count as no layout: null, no sections, or a single section with
					// no rows.
					if (layout == null) {
						DialogUtils.dismissLoadingDialog();
						ToastUtils.show(CustomizableLayoutActivity.this, "可能尚未设置布局");
						finish();
					} else if (layout.getSections().size() == 0) {
						DialogUtils.dismissLoadingDialog();
						ToastUtils.show(CustomizableLayoutActivity.this, "可能尚未设置布局");
						finish();
					} else if (layout.getSections().size() == 1
							&& layout.getSections().get(0).getRows().size() == 0) {
						DialogUtils.dismissLoadingDialog();
						ToastUtils.show(CustomizableLayoutActivity.this, "可能尚未设置布局");
						finish();
					} else {
						// When initData is given, server data is merged over it, so the server
						// wins on shared keys; draft data below then wins over both.
						if (initData == null) {
							formData = layoutJsonEntity.getData();
						} else {
							formData = initData;
							if (layoutJsonEntity.getData() != null) {
								formData.putAll(layoutJsonEntity.getData());
							}
						}

						// 草稿记录的数据
						if (draftRecord != null) {
							// The draft's main data is JSON text; empty text is skipped, and a
							// JSON error is printed and the draft data left out.
							String entityData = draftRecord.getMainData().getEntityData();
							if (entityData != null) {
								try {
									if (!"".equals(entityData)) {
										Map<String, String> draftData = JsonUtil.jsonToMap(new JSONObject(new String(entityData)).toString());
										if (draftData != null) {
											formData.putAll(draftData);
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}

						if (uiHandler == null) {
							uiHandler = new Handler();
						}

						// The view is built before bindEditButton because that method searches
						// rootLayout, which buildLayoutView creates.
						View layoutView = buildLayoutView(readOnly, useRecordColor, hasBottomButtons, includeLocation);
						bindEditButton();
						activity.setContentView(layoutView);

						if (layoutListener != null) {
							layoutListener.onLayoutLoaded();
						}

						// Replaces any back handler set before this point.
						setBackClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								finish();
							}
						});

						// Title is "新建" or "编辑" plus the entity label, and label plus "详情" for any
						// other status.
						if ("NEWPAGE".equals(pageStatus)) {
							setHeaderTitle("新建" + layoutJsonEntity.getEntityLabel());
						} else if ("EDITPAGE".equals(pageStatus)) {
							setHeaderTitle("编辑" + layoutJsonEntity.getEntityLabel());
						} else {
							setHeaderTitle(layoutJsonEntity.getEntityLabel() + "详情");
						}

						if (saveClickListener != null) {
							setSaveClickListener(saveClickListener);
						}

						// The caller receives the root view, for example to hide header buttons
						// once it is shown.
						if (layoutShownListener != null) {
							layoutShownListener.onAnchorClick(layoutView);
						}

						// Binds the listener given to setDeleteClickListener so far; one set after
						// this point does not reach the footer button.
						bindDeleteButton();
						DialogUtils.dismissLoadingDialog();
					}
				}
			}
		});
	}

	/**
	 * 创建一条带默认数据的新纪录
	 */
	protected void openNewRecordWithData(Activity activity, String entityName,
			Map<String, String> data, View.OnClickListener saveClickListener,
			OnPopMenuShowListener layoutShownListener) {
		// The given data becomes initData, so server data overrides it on the same keys.
		this.activity = activity;
		this.entityName = entityName;
		this.entityId = null;

		this.editClickListener = saveClickListener;

		RequestParams params = new RequestParams();
		params.put("entityName", this.entityName);

		loadLayout(activity, saveClickListener, layoutShownListener, params, data,
				false, true, false, true, getString(R.string.create_new_record));
	}

	/**
	 * 创建一条关联记录
	 */
	protected void openRelatedRecordWithData(Activity activity,
			String entityName, String relativeId, String historyId, String layoutName, String workFlowStepId,
			Map<String, String> data, View.OnClickListener saveClickListener,
			OnPopMenuShowListener layoutShownListener) {
		// Unlike openRecordWithLayout it always sends relativeId, and it leaves hasRelativeRecord
		// and draftRecord unchanged.
		this.activity = activity;
		this.entityName = entityName;
		this.entityId = null;

		this.editClickListener = saveClickListener;

		RequestParams params = new RequestParams();
		params.put("entityName", this.entityName);
		params.put("relativeId", relativeId);
		params.put("historyId", historyId == null ? "" : historyId);
		params.put("layoutType", layoutName == null ? "" : layoutName);
		params.put("workFlowStepId", workFlowStepId == null ? "" : workFlowStepId);

		loadLayout(activity, saveClickListener, layoutShownListener, params, data,
				false, true, false, true, getString(R.string.create_new_record));
	}

	/**
	 * 编辑一条记录
	 */
	protected void openEditRecordWithHistory(Activity activity,
			String entityName, String entityId, String historyId,
			String layoutType, String workFlowStepId, View.OnClickListener saveClickListener,
			OnPopMenuShowListener layoutShownListener) {
		// includeLocation is false here, so auto-location fields do not start a location request
		// when editing.
		this.activity = activity;
		this.entityName = entityName;
		this.entityId = entityId;

		this.editClickListener = saveClickListener;

		RequestParams params = new RequestParams();
		params.put("entityName", this.entityName);
		params.put("entityId", entityId);
		params.put("historyId", historyId == null ? "" : historyId);
		params.put("layoutType", layoutType == null ? "" : layoutType);
		params.put("workFlowStepId", workFlowStepId == null ? "" : workFlowStepId);

		loadLayout(activity, saveClickListener, layoutShownListener, params, null,
				false, true, false, false, getString(R.string.edit_record));
	}

	/**
	 * 阅读记录
	 */
	protected void openReadOnlyRecord(Activity activity, String entityName,
			String entityId, View.OnClickListener saveClickListener,
			OnPopMenuShowListener layoutShownListener) {
		// Read-only with bottom buttons means only fields with values are shown, section headers
		// are not added, and a footer is attached.
		this.activity = activity;
		this.entityName = entityName;
		this.entityId = entityId;

		this.editClickListener = saveClickListener;

		RequestParams params = new RequestParams();
		params.put("entityName", this.entityName);
		params.put("entityId", entityId);
		loadLayout(activity, saveClickListener, layoutShownListener, params, null,
				true, false, true, false, getString(R.string.read_record));
	}

	protected void openHomePage(String id) {
		openHomePageWithAudit(id, false);
	}

	protected void openHomePageWithAudit(String id, boolean needAutoShowAuditFlag) {

		// Taken before resetLayout, which sets entityName to null.
		String entityName = this.entityName;

		resetLayout();

		Intent intent = new Intent(this, GenericHomePageActivity.class);
		intent.putExtra("entityName", entityName);
		intent.putExtra("entityId", id);
		intent.putExtra("listFragmentReloadRefreshFlag", true);
		intent.putExtra("needAutoShowSubmitAuditFlow", needAutoShowAuditFlag); //自动打开提交审核流程

		// Opened with request code 2206.
		startActivityForResult(intent, 2206);

	}

	protected void openHome(String id) {
		openHomePage(id);
	}

	/**
	 * 构造布局
	 */
	@SuppressLint("NewApi")
	protected View buildLayoutView(Boolean readOnly, Boolean useRecordColor, Boolean hasBottomButtons, Boolean includeLocation) {
		// Lays out a header at the top, an optional add-detail button at the bottom, and a scroll
		// view between them holding every section and an optional detail section.
		rootLayout = new RelativeLayout(this);
		rootLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		headerView = getLayoutInflater().inflate(R.layout.customizable_layout_header_layout, null);
		// Generated IDs let the scroll view's BELOW and ABOVE rules refer to the header and the
		// button.
		int headId = IdGenerator.nextId();
		headerView.setId(headId);
		RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		headerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

		// From API 19 the root is padded by the status bar height, since setFitsSystemWindows is
		// also applied.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			rootLayout.setPadding(0, getStatusBarHeight(), 0, 0);
		}

		headerView.setLayoutParams(headerParams);

		rootLayout.addView(headerView);

		rootLayout.setFitsSystemWindows(true);

		// Stays 0 when no add-detail button is created.
		int addDetailBtnId = 0;
		if (layout != null && layout.isMainEntity()
				&& getDetailEntityName() != null
				&& ("NEWPAGE".equals(pageStatus) || "EDITPAGE".equals(pageStatus))) {
			addLayoutSpacer(rootLayout);

			addDetailButton = new Button(this);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			// 6 dp top and bottom padding inside the button.
			int buttonPadding = DensityUtils.dip2px(this, 6.0F);
			layoutParams.setMargins(0, 0, 0, 0);

			addDetailBtnId = IdGenerator.nextId();
			addDetailButton.setId(addDetailBtnId);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			addDetailButton.setLayoutParams(layoutParams);
			addDetailButton.setText(getString(R.string.add_detail));
			addDetailButton.setTextSize(17.0F);
			addDetailButton.setPadding(0, buttonPadding, 0, buttonPadding);
			addDetailButton.setBackgroundResource(R.drawable.save_add_selector);

			rootLayout.addView(addDetailButton);
		}

		scrollView = new ScrollView(this);
		RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		scrollParams.addRule(RelativeLayout.BELOW, headId);
		scrollParams.addRule(RelativeLayout.ABOVE, addDetailBtnId);

		// Keeps 40 dp free at the bottom for a footer; the last step sets it back to 0 when no
		// footer is added.
		scrollParams.setMargins(0, 0, 0, DensityUtils.dip2px(activity, 40.0F));

		scrollView.setLayoutParams(scrollParams);
		scrollView.setFillViewport(true);

		// Must run before the loop below, because it fills sectionLayouts and sectionHeaders.
		addSections(readOnly, useRecordColor, hasBottomButtons, includeLocation);

		contentLayout = new LinearLayout(this);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		LinearLayout.LayoutParams detailSectionParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		detailSectionParams.topMargin = DensityUtils.dip2px(this, 15.0F);

		// The first header shown keeps its own params; each later header gets a 15 dp top margin.
		boolean sectionHeaderFirst = true;

		for (int i = 0; i < sectionLayouts.size(); i++) {

			//先添加Section的头部，再添加Section的内容；头部被隐藏时内容也不显示
			boolean isSectionShown = true;
			View sectionHeadView;
			// Headers are added only without bottom buttons. A header titled "签到信息" on e__sk or
			// "结算信息" on e__dj hides its whole section, while sections without a title are always
			// shown.
			if (!hasBottomButtons && (sectionHeadView = sectionHeaders.get(i)) != null) {
				if (!sectionHeaderFirst) {
					sectionHeadView.setLayoutParams(detailSectionParams);
				}
				TextView sectionTextView = (TextView) sectionHeadView.findViewById(R.id.section_label_tv);
				String sectionHeadName = sectionTextView.getText().toString();
				if (("e__sk".equals(entityName) && "签到信息".equals(sectionHeadName))
						|| ("e__dj".equals(entityName) && "结算信息".equals(sectionHeadName))) {
					isSectionShown = false;
				}
				if (isSectionShown) {
					contentLayout.addView(sectionHeadView);
				}
				sectionHeaderFirst = false;
			}

			if (isSectionShown) {
				contentLayout.addView(sectionLayouts.get(i));
			}

		}

		addLayoutSpacer(rootLayout);

		// The detail section is appended after all normal sections.
		if (layout != null && layout.isMainEntity() && getDetailEntityName() != null) {

			RelativeLayout detailSectionLay = new RelativeLayout(this);
			detailSectionLay.setLayoutParams(detailSectionParams);

			View detailSectionHeadViewItem = getLayoutInflater().inflate(R.layout.editable_activity_section_header, null);
			TextView sectionTextView = (TextView) detailSectionHeadViewItem.findViewById(R.id.section_label_tv);
			sectionTextView.setText(entityLabel + "明细");
			detailSectionHeadViewItem.setId(IdGenerator.nextId());
			detailSectionLay.addView(detailSectionHeadViewItem);

			RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams2.addRule(RelativeLayout.BELOW, detailSectionHeadViewItem.getId());

			final LinearLayout detailSectionLayout = new LinearLayout(this);
			detailSectionLayout.setOrientation(LinearLayout.VERTICAL);
			detailSectionLayout.setLayoutParams(layoutParams2);

			//加载明细数据
			loadDetailSection(scrollView, detailSectionLayout, getDetailEntityName(), entityId);

			final GoogleIconTextView iconTextView = (GoogleIconTextView) detailSectionHeadViewItem.findViewById(R.id.section_header_right_icon);

			// Follows the first normal section's isSpread. Any value other than null or "false"
			// starts the detail list hidden.
			boolean isSpread = false;
			if (layout.getSections() != null && layout.getSections().size() > 0) {
				String isSpreadAttr = layout.getSections().get(0).getIsSpread();
				isSpread = isSpreadAttr != null && !"false".equals(isSpreadAttr);
			}

			if (!isSpread) {
				iconTextView.setIconValue("E313");
			} else {
				detailSectionLayout.setVisibility(View.GONE);
			}

			// Icon E313 is shown while the list is visible and E315 while it is hidden.
			detailSectionHeadViewItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if (detailSectionLayout.getVisibility() == View.GONE) {
						detailSectionLayout.setVisibility(View.VISIBLE);
						iconTextView.setIconValue("E313");
					} else {
						detailSectionLayout.setVisibility(View.GONE);
						iconTextView.setIconValue("E315");
					}
				}
			});

			detailSectionLay.addView(detailSectionLayout);
			contentLayout.addView(detailSectionLay);

		}

		scrollView.addView(contentLayout);

		rootLayout.addView(scrollView);

		// Footers exist only on READONLYPAGE; the variant with a detail button is used when the
		// main entity has a detail entity.
		if (layout.isMainEntity() && getDetailEntityName() != null && ("READONLYPAGE".equals(pageStatus))) {
			addFooter(true, readOnly, pageStatus);
		} else if ("READONLYPAGE".equals(pageStatus)) {
			addFooter(false, readOnly, pageStatus);
		} else {
			// No footer was added, so the reserved 40 dp margin is removed.
			scrollParams.setMargins(0, 0, 0, 0);
			scrollView.setLayoutParams(scrollParams);
		}

		return rootLayout;
	}

	/**
	 * 加载明细编辑列表
	 */
	protected void loadDetailSection(ScrollView scrollView, final LinearLayout detailSectionLay, final String detailEntityName, String masterDetailId) {
		// Queries the editable detail layout for the master ID. On a bad or error response it
		// shows a toast and leaves the section empty.
		RequestParams params = new RequestParams();
		params.put("entityName", detailEntityName);
		params.put("masterDetailId", masterDetailId);

		//扫码的定金明细传递标识
		if ("e__djmx".equals(detailEntityName) && isScanCodeMode()) {
			params.put("scanCode", "dingjinmx");
		}

		HttpUtils.request("mobileApp/queryCustomizableEditListLayout", params,
				new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				Log.d("response:", response);

				if (!JsonUtil.isValidJson(response)) {
					ToastUtils.showToast(
							CustomizableLayoutActivity.this,
							R.string.backend_data_request_fail);
					return;
				}

				if (JsonUtil.hasError(response)) {
					ToastUtils.showToast(
							CustomizableLayoutActivity.this,
							R.string.backend_data_request_fail);
					return;
				}

				CustomizableLayoutJsonEntity layoutJsonEntity = JsonUtil.parseLayoutEntity(response);

				// On new pages the adapter is given the detail data list, which includes draft
				// rows; other pages use the constructor without data.
				if ("NEWPAGE".equals(pageStatus)) {
					detailListAdapter = new CustomizableEditListAdapter(CustomizableLayoutActivity.this,
							getPageStatus(), detailEntityName, getDetailData(), layoutJsonEntity, detailSectionLay, componentFocusListener);

					//扫码模式下新建定金主动添加一条明细
					if ("e__dj".equals(entityName) && isScanCodeMode()) {
						// In scan-code mode a new e__dj starts with one empty detail row.
						detailListAdapter.addRow();
					}

				} else {
					detailListAdapter = new CustomizableEditListAdapter(CustomizableLayoutActivity.this,
							getPageStatus(), detailEntityName, layoutJsonEntity, detailSectionLay, componentFocusListener);

					if ("e__dj".equals(entityName) && isScanCodeMode()) {
						// The category is taken from the stored form values and passed on as the
						// detail filter.
						String categoryId = formData.get("c__chanpindalei-value");
						String categoryName = formData.get("c__chanpindalei");
						detailListAdapter.setCategoryContext(categoryId, categoryName);
					}

					//滚动到定金的详情
					if ("e__dj".equals(entityName) && isScrollToDetailEnabled()) {
						// Adds an empty row and scrolls to the bottom. post delays the scroll
						// until the new row has been laid out.
						detailListAdapter.addRow();

						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								CustomizableLayoutActivity.this.scrollView.fullScroll(View.FOCUS_DOWN);
							}
						});
					}
				}
			}
		});
	}

	private void addLayoutSpacer(RelativeLayout rootLayout) {
	}

	/**
	 * Chooses the footer with a detail button or the one without. With no detail rows its label
	 * becomes "添加明细", and a tap then opens the editor with one new row instead of the list.
	 */
	private void addFooter(boolean hasDetails, final boolean readOnly, final String pageStatus) {
		View footerView;
		if (hasDetails) {
			footerView = getLayoutInflater().inflate(R.layout.customizable_layout_footer_layout, null);

			TextView detailTV = (TextView) footerView.findViewById(R.id.customizable_layout_footer_show_detail_tv);

			if (detailDataList == null || detailDataList.size() <= 0) {
				detailTV.setText("添加明细");
			}
		} else {
			footerView = getLayoutInflater().inflate(R.layout.customizable_layout_footer_nodetail_layout, null);
		}

		RelativeLayout.LayoutParams footerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		footerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		footerView.setLayoutParams(footerParams);
		rootLayout.addView(footerView);

		RelativeLayout showDetailLay = (RelativeLayout) footerView.findViewById(R.id.customizable_layout_footer_show_detail_btn);
		if (showDetailLay != null) {
			showDetailLay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (detailDataList != null && detailDataList.size() > 0) {
						openDetailList(readOnly, pageStatus);
					} else {
						List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
						Map<String, String> dataMap = new HashMap<String, String>();
						// The single new row holds only the detail ID field, set to a fresh ID.
						dataMap.put(CustomizableLayoutActivity.this.layout.getDetailIdFieldName(), ID.newID(0).toString());
						dataList.add(dataMap);
						openDetailEdit(dataList, null);
					}
				}
			});
		}

	}

	/**
	 * 设置删除按钮的监听事件
	 */
	public void setDeleteClickListener(View.OnClickListener deleteClickListener) {
		// Must be called before the layout finishes loading, because bindDeleteButton reads it at
		// that point.
		this.deleteClickListener = deleteClickListener;
	}

	/**
	 * 绑定删除按钮
	 */
	private void bindDeleteButton() {
		// The button is found in the footer, which only READONLYPAGE adds; on other pages nothing
		// is bound.
		RelativeLayout deleteBtnLay = (RelativeLayout) rootLayout.findViewById(R.id.customizable_layout_footer_delete_btn);
		if (deleteBtnLay != null) {
			deleteBtnLay.setOnClickListener(deleteClickListener);
		}
	}

	/**
	 * 跳转到明细列表
	 */
	private void openDetailList(boolean readOnly, String pageStatus) {

		// Opened with request code 9999; a null detail list is sent as an empty list.
		Intent intent = new Intent(this, GenericDetailListActivity.class);
		intent.putExtra("entityName", layout.getDetailEntityName());
		intent.putExtra("masterEntityName", entityName);
		intent.putExtra("masterIdName", idFieldName);
		intent.putExtra("masterIdValue", entityId);
		intent.putExtra("readonly", readOnly);
		intent.putExtra("pageStatus", pageStatus);
		if (detailDataList == null) {
			intent.putExtra("dataList", new ArrayList<Map<String, String>>());
		} else {
			intent.putExtra("dataList", detailDataList);
		}

		startActivityForResult(intent, 9999);
	}

	/**
	 * 跳转到明细编辑列表
	 */
	protected void openDetailEdit(List<Map<String, String>> dataList, ArrayList<ArrayList<MappingDataJsonEntity>> mappingDefaultDatas) {

		// Always opened as EDITPAGE with default filling on, request code 2101.
		Intent intent = new Intent(this, GenericDetailEditListActivity.class);
		intent.putExtra("entityName", layout.getDetailEntityName());
		intent.putExtra("masterEntityName", entityName);
		intent.putExtra("masterIdName", idFieldName);
		intent.putExtra("masterIdValue", entityId);
		intent.putExtra("pageStatus", "EDITPAGE");
		intent.putExtra("fillDefaultValueFlag", "true");
		intent.putExtra("dataList", (Serializable) dataList);

		intent.putExtra("mappingDatas", mappingDefaultDatas);

		intent.putExtra("isCopyQuote", isCopyQuoteEnabled());

		startActivityForResult(intent, 2101);
	}

	/**
	 * 添加所有的Section
	 */
	private void addSections(Boolean readOnly, Boolean useRecordColor, Boolean hasBottomButtons, Boolean includeLocation) {

		// Section order in the layout becomes the order of sectionLayouts and sectionHeaders.
		List<CustomizableLayoutSection> sections = layout.getSections();

		for (int i = 0; i < sections.size(); i++) {
			addSection(sections.get(i), fields, readOnly, useRecordColor, hasBottomButtons, includeLocation);
		}
	}

	/**
	 * 添加单个Section的头部和内容
	 */
	private void addSection(CustomizableLayoutSection section, List<CustomizableLayoutField> fields,
			Boolean readOnly, Boolean useRecordColor, Boolean hasBottomButtons, Boolean includeLocation) {
		// Builds one section's content layout and its header, and appends both to the parallel
		// lists even when the section has no cells.
		final LinearLayout sectionLayout = new LinearLayout(this);
		sectionLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams sectionLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		sectionLayoutParams.setMargins(0, 0, 0, 0);
		sectionLayout.setPadding(0, 0, 0, 0);
		sectionLayout.setLayoutParams(sectionLayoutParams);

		String sectionLabel = section.getTitle();

		// An untitled section stores null as its header to keep the indexes aligned.
		if (sectionLabel != null) {
			View sectionHeaderView = getLayoutInflater().inflate(R.layout.editable_activity_section_header, null);
			TextView sectionTextView = (TextView) sectionHeaderView.findViewById(R.id.section_label_tv);
			sectionTextView.setText(sectionLabel);

			final GoogleIconTextView iconTextView = (GoogleIconTextView) sectionHeaderView.findViewById(R.id.section_header_right_icon);

			boolean isSpread = false;
			String isSpreadAttr = section.getIsSpread();
			// Any isSpread value other than null or "false" starts the section hidden.
			if (isSpreadAttr != null && !"false".equals(isSpreadAttr)) {
				isSpread = true;
			}
			if ("EDITPAGE".equals(pageStatus) && "e__dj".equals(entityName)) {
				// Every section starts open when editing e__dj.
				isSpread = false;
			}

			if (isSpread) {
				sectionLayout.setVisibility(View.GONE);
			} else {
				iconTextView.setIconValue("E313");
			}

			sectionHeaderView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if (sectionLayout.getVisibility() == View.GONE) {
						sectionLayout.setVisibility(View.VISIBLE);
						iconTextView.setIconValue("E313");
					} else {
						sectionLayout.setVisibility(View.GONE);
						iconTextView.setIconValue("E315");
					}
				}
			});

			// Appended in the same position as its layout, which is added at the end of the
			// method.
			sectionHeaders.add(sectionHeaderView);

		} else {
			sectionHeaders.add(null);
		}

		// A divider is drawn above the first cell unless bottom buttons are on.
		if (section.obtainCells() != null && section.obtainCells().size() > 0) {
			if (!hasBottomButtons) {
				addDivider(sectionLayout);
			}

			List<Cell> cells = section.obtainCells();
			for (Cell cell : cells) {

				// Cells with no matching field definition are skipped without a divider.
				CustomizableLayoutField field = findField(fields, cell);
				if (field == null) {
					continue;
				}

				// A divider follows each cell that addCellComponent reports as shown.
				if (addCellComponent(sectionLayout, fields, cell, readOnly, includeLocation, useRecordColor, hasBottomButtons)) {
					addDivider(sectionLayout);
				}

			}
		}
		sectionLayouts.add(sectionLayout);
	}

	/**
	 * A 1 px full-width line in a light grey.
	 */
	private void addDivider(LinearLayout layout) {
		TextView divider = new TextView(this);
		LinearLayout.LayoutParams dividerParam = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 1);
		divider.setLayoutParams(dividerParam);
		divider.setBackgroundColor(0xFFDEDEDE);

		layout.addView(divider);
	}

	/**
	 * Matches entity and field ignoring case and returns the first hit or null. addCellComponent
	 * relies on its caller having checked for null.
	 */
	private static CustomizableLayoutField findField(List<CustomizableLayoutField> fields,
			Cell cell) {
		for (CustomizableLayoutField field : fields) {
			if (field.getEntityName().equalsIgnoreCase(cell.getEntity())
					&& field.getFieldName().equalsIgnoreCase(cell.getName())) {
				return field;
			}
		}
		return null;
	}

	/**
	 * Filters by stored entry value. For entries 1 to 8: with no flag it keeps 1, 2, 3 and 8; with
	 * flag "true" it keeps 1, 2, 3, 7 and 8; with any other flag it keeps only 4, 5 and 6.
	 */
	private List<PickListEntry> filterPickListEntries(List<PickListEntry> fastPickListEntries) {
		ArrayList<PickListEntry> selectPickListEntries = new ArrayList<PickListEntry>();
		for (PickListEntry tempPickListEntry : fastPickListEntries) {
			if (TextUtils.isEmpty(getCopyQuoteFlag())) {
				if (4 != tempPickListEntry.getValue()
						&& 5 != tempPickListEntry.getValue()
						&& 6 != tempPickListEntry.getValue()
						&& 7 != tempPickListEntry.getValue()) {
					selectPickListEntries.add(tempPickListEntry);
				}
			} else {
				boolean isSalesAttr = false;
				if (4 == tempPickListEntry.getValue()
						|| 5 == tempPickListEntry.getValue()
						|| 6 == tempPickListEntry.getValue()) {

					isSalesAttr = true;
				}

				if ("true".equals(getCopyQuoteFlag())) {
					if (!isSalesAttr) {
						selectPickListEntries.add(tempPickListEntry);
					}

				} else {
					if (isSalesAttr) {
						selectPickListEntries.add(tempPickListEntry);
					}
				}

			}

		}
		return selectPickListEntries;
	}

	/**
	 * 创建单元格对应的组件并添加到Section中
	 */
	private boolean addCellComponent(LinearLayout sectionLayout, List<CustomizableLayoutField> fields,
			Cell cell, Boolean readOnly, Boolean includeLocation,
			Boolean useRecordColor, Boolean hasBottomButtons) {

		// Creates, fills and registers one cell's component. It returns false when the cell is
		// hidden so no divider is added, and true otherwise, including when createComponent
		// returns null for a type it does not know.
		CustomizableLayoutField field = findField(fields, cell);
		String fieldName = field.getFieldName();
		String fieldType = field.getFieldType();
		String displayLabel = field.getDisplayLabel();
		// The cell's default wins; the field definition's default is used when the cell has none.
		String defaultValue = cell.getDefaultValue();
		if (StringUtils.isEmpty(defaultValue)) {
			defaultValue = field.getDefaultValue();
		}
		// Any non-blank req value makes the cell required.
		boolean required = cell.getReq() != null && !"".equals(cell.getReq().trim());
		String value;

		if ("PickList".equalsIgnoreCase(fieldType)) {
			// Picklists use the stored code under "field-value", not the display text.
			value = formData.containsKey(fieldName + "-value") ? formData.get(fieldName + "-value") : "";
			List<PickListEntry> listEntries = field.getListEntries();
			// New pages take the first entry marked default; with a draft the raw field value
			// replaces it.
			if ("NEWPAGE".equals(pageStatus)) {
				//新增页面取默认选项
				for (PickListEntry tempPickListEntry : listEntries) {
					if (tempPickListEntry.isDefault()) {
						value = String.valueOf(tempPickListEntry.getValue());
						break;
					}
				}
				if (draftRecord != null) {
					value = formData.containsKey(fieldName) ? formData.get(fieldName) : "";
				}
			}
		} else {
			// Other types take the form value, or a default on new pages as decided by
			// resolveDefaultValue.
			value = resolveDefaultValue(cell, defaultValue,
					formData.containsKey(fieldName) ? formData.get(fieldName) : "",
					pageStatus, this.fields, fieldName);
		}

		//只显示有数据的字段
		if (hasBottomButtons && (value == null || "".equals(value.trim()))) {
			return false;
		}

		// Starts from the caller's flag; READONLYPAGE forces read-only, and new or edit pages make
		// computed cells or cells without create or update rights read-only.
		boolean isReadOnly = readOnly;
		if ("READONLYPAGE".equals(pageStatus)) {
			isReadOnly = true;
		} else if ("NEWPAGE".equals(pageStatus)) {
			if (!cell.isCanCreate() || cell.isCompute()) {
				isReadOnly = true;
			}
		} else if ("EDITPAGE".equals(pageStatus) && (!cell.isCanUpdate() || cell.isCompute())) {
			isReadOnly = true;
		}

		// These e__sk and e__dj fields, and e__sclzd c__shuliang, are always read-only.
		boolean isSkAutoField = "e__sk".equals(cell.getEntity())
				&& ("c__xunbaoka".equals(cell.getName())
				|| "c__xiangguanhuodong".equals(cell.getName())
				|| "c__kahao".equals(cell.getName()));
		boolean isDjAutoField = "e__dj".equals(cell.getEntity())
				&& ("c__xunbaoka".equals(cell.getName())
				|| "c__shouka".equals(cell.getName())
				|| "c__kehu".equals(cell.getName())
				|| "c__huodong".equals(cell.getName()));

		if (isSkAutoField) {
			isReadOnly = true;
		}
		if (isDjAutoField) {
			isReadOnly = true;
		}
		if ("e__sclzd".equals(cell.getEntity()) && "c__shuliang".equals(cell.getName())) {
			isReadOnly = true;
		}

		if ("Chance".equals(entityName) && "schedule".equals(fieldName)) {
			// Filters the field definition's entries in place before the picklist is created.
			field.setListEntries(filterPickListEntries(field.getListEntries()));
		}

		MobileBaseLayoutComponent component = createComponent(this, field, cell,
				fieldType, fieldName, displayLabel, isReadOnly, required, value, scrollView);

		if (component != null) {

			component.setValue(value);

			// In copy-quote mode the schedule is forced to "7" for flag "true" and "4" for any
			// other flag.
			if ("Chance".equals(entityName) && "schedule".equals(fieldName) && !TextUtils.isEmpty(getCopyQuoteFlag())) {
				if ("true".equals(getCopyQuoteFlag())) {
					component.setValue("7");
				} else {
					component.setValue("4");
				}
			}

			// Computed cells, and read-only cells on new or edit pages, get the hint "保存后自动生成",
			// except the fixed e__sk and e__dj fields.
			if (!isSkAutoField && !isDjAutoField) {
				if (cell.isCompute()) {
					component.setHint("保存后自动生成");
				} else if (isReadOnly && ("NEWPAGE".equals(pageStatus) || "EDITPAGE".equals(pageStatus))) {
					component.setHint("保存后自动生成");
				}
			}

			//略过不可见的字段
			if ("READONLYPAGE".equals(pageStatus) && !cell.isReadable()) {
				// Hidden cells return here after the component was built but before it is
				// registered or added to the view. On new and edit pages, cells with neither
				// create or update rights nor read rights are dropped, except on e__sk and e__dj.
				return false;
			}
			if ("NEWPAGE".equals(pageStatus) && !cell.isCanCreate() && !cell.isReadable()) {
				if (!"e__sk".equals(cell.getEntity()) && !"e__dj".equals(cell.getEntity())) {
					return false;
				}
			} else if ("EDITPAGE".equals(pageStatus) && !cell.isCanUpdate() && !cell.isReadable()
					&& !"e__sk".equals(cell.getEntity()) && !"e__dj".equals(cell.getEntity())) {
				return false;
			}

			// Registered only after the visibility checks, so validation and collection see shown
			// fields only.
			components.add(component);

			if ("Lookup".equalsIgnoreCase(fieldType)) {
				// The display text comes from "field-dValue" when present, and the ID from
				// "field-value".
				String lookupDisplayValue = formData.get(cell.getName() + "-dValue");
				if (lookupDisplayValue != null && !"".equals(lookupDisplayValue.trim())) {
					component.setValue(lookupDisplayValue);
					component.setValueForDisplay(lookupDisplayValue);
				} else {
					component.setValueForDisplay(value);
				}
				String idValue = formData.containsKey(fieldName + "-value") ? formData.get(fieldName + "-value") : "";
				((LookupComponent) component).setIdValue(idValue);

				lookupComponents.put(fieldName, (LookupComponent) component);
				lookupComponentList.add((LookupComponent) component);

				createNameMap.put(component.getFieldName(), component.getDisplayLable());

				// e__sk c__kehu gets no lookup screen; the phone-number query fills it.
				if (!"e__sk".equals(cell.getEntity()) || !fieldName.equals("c__kehu")) {
					bindLookupTouch((LookupComponent) component, null, field.getFieldMapping(), false);
				}

			} else if ("referencelist".equalsIgnoreCase(fieldType)) {
				// Multi-select lookups take display and IDs from the same "-dValue" and "-value"
				// keys.
				String lookupDisplayValue = formData.get(cell.getName() + "-dValue");

				if (lookupDisplayValue != null && !"".equals(lookupDisplayValue.trim())) {
					component.setValue(lookupDisplayValue);
					component.setValueForDisplay(lookupDisplayValue);
				} else {
					component.setValueForDisplay(value);
				}
				String idValue = formData.containsKey(fieldName + "-value") ? formData.get(fieldName + "-value") : "";
				((LookupMultipleComponent) component).setIdValue(idValue);
				lookupMultipleComponents.put(fieldName, (LookupMultipleComponent) component);
				lookupMultipleList.add((LookupMultipleComponent) component);

				createNameMap.put(component.getFieldName(), component.getDisplayLable());
				bindLookupTouch(null, (LookupMultipleComponent) component, field.getFieldMapping(), true);

			} else if ("Picture".equalsIgnoreCase(fieldType)) {
				// Picture fields keep the raw stored URL list as their value.
				String pictureUrlField = formData.get(cell.getName());
				((PictureComponent) component).setValue(pictureUrlField);

				// Request codes are assigned per picture field in build order.
				galleryRequestCodes.put(fieldName, galleryRequestCode);
				cameraRequestCodes.put(fieldName, cameraRequestCode);
				galleryRequestCode++;
				cameraRequestCode++;

				if (pictureUrlField != null
						&& !"".equals(pictureUrlField.trim())) {
					// Each stored URL gets a photo view, and the buffer is seeded with the full
					// value.
					String[] urls = pictureUrlField.split(FileDownloader.SEPARATOR_REGEX);
					StringBuffer sb = new StringBuffer();
					ArrayList<String> filenames = new ArrayList<String>();
					pictureBuffers.put(fieldName, sb.append(value));
					PictureComponent pictureComponent = (PictureComponent) component;
					for (int i = 0; i < urls.length; i++) {
						filenames.add(urls[i]);
						pictureFileNames.put(fieldName, filenames);
						addPhotoView(pictureComponent.getFlowLayout(), urls[i],
								"fileUri", pictureComponent);
					}
				}
				pictureComponents.put(fieldName, (PictureComponent) component);
				pictureList.add((PictureComponent) component);
				bindPicture((PictureComponent) component, cell.isAllowPhotograph(), cell.isAllowUpload());
			} else if ("attachment".equalsIgnoreCase(fieldType)) {
				// A draft passes its attachment IDs with flag true; a saved record passes its
				// entity ID with flag false.
				String attachmentIds = formData.get(component.getFieldName());
				if (attachmentIds != null && !"".equals(attachmentIds)) {
					((AttachmentComponent) component).setValue(attachmentIds);
					if (draftRecord != null) {// 草稿记录
						((AttachmentComponent) component).setIdValue(attachmentIds, true);
					} else {
						((AttachmentComponent) component).setIdValue(entityId, false);
					}
				}
				attachmentComponents.put(fieldName, (AttachmentComponent) component);
				attachmentList.add((AttachmentComponent) component);
				bindAttachment((AttachmentComponent) component);
			} else if ("Location".equalsIgnoreCase(fieldType)) {
				locationComponentsByField.put(fieldName, (LocationComponent) component);
				// The stored text is address, separator, then coordinates; only the address part
				// before the separator is shown.
				String[] location = value.split(FileDownloader.LOCATION_SPLIT_REGEX);
				((LocationComponent) component).setInputValue(location[0]);
				bindLocation((LocationComponent) component, cell.isAutoLocation(), includeLocation);
			} else if ("phone".equalsIgnoreCase(fieldType)) {
				// Only e__sk c__dianhua looks up an account by phone number.
				if ("e__sk".equals(cell.getEntity()) && fieldName.equals("c__dianhua")) {

					component.setOnGetAccountDataListener(new ValueCallback2() {
						@Override
						public void onValue(String value,
								String value2, String value3, String phoneNumber) {
							//根据电话号码查询客户
							queryAccountByPhone(phoneNumber);
						}
					});

				}
			} else if ("Text".equalsIgnoreCase(fieldType)) {
				// An editable Account accountName gets the duplicate-check icon.
				if (!isReadOnly && cell.getEntity().equals("Account") && fieldName.equals("accountName")) {
					bindRepeatCheck(this, (TextComponent) component);
				}
			} else if ("PickList".equalsIgnoreCase(fieldType) && "e__clrz".equals(cell.getEntity())
					&& fieldName.equals("c__yixiangfenlei")) {
				// Keeps the follow-up time hint in step with validateRequired: "3" shows the
				// optional hint, and any other value shows the required hint.
				ActionCallback actionCallback = new ActionCallback() {
					@Override
					public void onAction(String value, String value2, String value3, String value4, String yixiangfenlei) {
						if (CustomizableLayoutActivity.this.components != null) {
							for (MobileBaseLayoutComponent curComponent : CustomizableLayoutActivity.this.components) {
								if ("e__clrz".equals(curComponent.getEntityName())
										&& "c__xiacigenjinshijian".equals(curComponent.getFieldName())) {
									if ("3".equals(yixiangfenlei)) {
										curComponent.setHint("请选择");
									} else {
										curComponent.setHint("请选择（必填）");
									}
								}
							}
						}
					}
				};
				((PickListComponent) component).setLayoutComponentChangeListener(actionCallback);
			}

			sectionLayout.addView(component.getView());
		}

		return true;

	}

	/**
	 * An exact "[]" response clears the Account lookup c__kehu and the c__dizhi location.
	 * Otherwise only the first account returned fills them.
	 */
	private void queryAccountByPhone(String phoneNumber) {
		RequestParams params = new RequestParams();
		params.put("phoneNumber", phoneNumber);
		HttpUtils.request("mobileApp/phoneNumberForAccount", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						Log.d("response:", response);
						if (!"[]".equals(response)) {
							List accounts = JsonUtil.fromJson(response, new TypeToken<List<HashMap<String, String>>>() {});

							for (MobileBaseLayoutComponent component : components) {

								if (component instanceof LookupComponent) {
									LookupComponent curComponent = (LookupComponent) component;
									if ("Account".equalsIgnoreCase(curComponent.getLookupEntity())
											&& "c__kehu".equals(curComponent.getFieldName())) {
										curComponent.setIdValue((String) ((HashMap) accounts.get(0)).get("c__kehu_value"));
										curComponent.setValue((String) ((HashMap) accounts.get(0)).get("c__kehu"));
										curComponent.setValueForDisplay((String) ((HashMap) accounts.get(0)).get("c__kehu"));
									}

								} else if (component instanceof LocationComponent) {
									LocationComponent curComponent = (LocationComponent) component;
									if ("c__dizhi".equals(curComponent.getFieldName())) {
										curComponent.setInputValue((String) ((HashMap) accounts.get(0)).get("c__dizhi"));
									}

								}
							}

						} else {
							for (MobileBaseLayoutComponent component : components) {
								if (component instanceof LookupComponent) {
									LookupComponent curComponent = (LookupComponent) component;
									if ("Account".equalsIgnoreCase(curComponent.getLookupEntity())
											&& "c__kehu".equals(curComponent.getFieldName())) {
										curComponent.setIdValue("");
										curComponent.setValue("");
										curComponent.setValueForDisplay("");
									}

								} else if (component instanceof LocationComponent) {
									LocationComponent curComponent = (LocationComponent) component;
									if ("c__dizhi".equals(curComponent.getFieldName())) {
										curComponent.setInputValue("");
									}

								}
							}

						}
					}
				});
	}

	private void bindRepeatCheck(final Context context, TextComponent component) {

		View repeatIcon = component.getRepeatIcon();
		repeatIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Collects the form in camel mode and sends only keys beginning with "Account."; a
				// result of "true" means a duplicate was found.
				HashMap<String, String> map = collectFormData(true, false, false);
				RequestParams params = new RequestParams();
				for (String fieldName : map.keySet()) {
					if (fieldName.startsWith("Account.")) {
						params.put(fieldName, map.get(fieldName));
					}
				}

				HttpUtils.request("mobileApp/checkAccountRepeat", params, new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {
						Log.d("response:", response);

						if (!JsonUtil.isValidJson(response)) {
							ToastUtils.showToast(context,
									R.string.backend_data_request_fail);
						} else if (JsonUtil.hasError(response)) {
							ToastUtils.showToast(context,
									R.string.backend_data_request_fail);
						} else {
							String result = JsonUtil.getValue(response, "result");
							String hintText = !"".equals(result) && "true".equals(result)
									? "查询到存在重复客户"
									: "没有查询到重复客户";
							ToastUtils.show(context, hintText);
						}
					}
				});
			}
		});

	}

	/**
	 * Read-only components get no location behaviour. Auto-location fields are queued and located
	 * at once when includeLocation is set, and their text cannot take focus; other fields locate
	 * when the location image is tapped.
	 */
	protected void bindLocation(LocationComponent component, boolean checkLocation,
			boolean includeLocation) {

		if (component.getReadonly()) {
			return;
		}

		final String fieldName = component.getFieldName();
		// These shared fields are overwritten on each call, so they end up pointing to the last
		// location component bound.
		locationEntity = component.getLocationEntity();
		locationEditText = component.getEditText();
		locationSaveField = component.getInputSaveField();
		ImageView locationUploadImg = component.getLocationUploadImg();

		//自动获取地址
		if (checkLocation) {
			if (includeLocation) {
				pendingLocationComponents.add(component);
				startLocation(false, fieldName);
			}
			locationEditText.setFocusable(false);
		} else {
			locationUploadImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startLocation(false, fieldName);
				}
			});
		}

	}

	/**
	 * dynamic=true makes applyLocationResult ignore results. The previous client is stopped, and a
	 * new one asks for GPS, bd09ll coordinates and full addresses.
	 */
	public void startLocation(boolean dynamic, String fieldName) {
		locationPending = dynamic;
		locationCallback.setFieldName(fieldName);
		if (this.mLocationClient != null) {
			this.mLocationClient.stop();
		}
		this.mLocationClient = new LocationClient(this.getApplicationContext());
		this.mLocationClient.registerLocationListener(locationCallback);
		LocationClientOption mOption = new LocationClientOption();
		mOption.setOpenGps(true);
		mOption.setCoorType("bd09ll");
		mOption.setAddrType("all");
		// A 500 ms scan span gives repeated updates, and each one passes through
		// applyLocationResult.
		mOption.setScanSpan(500);
		mLocationClient.setLocOption(mOption);
		mLocationClient.start();
		mLocationClient.requestLocation();
	}

	/**
	 * 定位结果回填到定位组件
	 */
	public static void applyLocationResult(String fieldName, String address, String latitude, String longitude) {
		// Stores the last address and "latitude,longitude" for all instances. For an address A at
		// 30.1 and 120.2, the coordinates become "30.1,120.2" and the save field gets A,
		// LOCATION_SEPARATOR and "30.1,120.2". An empty address stops after storing.
		if (locationPending) {
			return;
		}
		locationAddress = address;
		locationCoordinates = latitude + "," + longitude;
		if (address == null || address.equals("")) {
			return;
		}

		// Every queued auto-location component shows the address and loses focusability.
		for (int i = 0; i < pendingLocationComponents.size(); i++) {
			pendingLocationComponents.get(i).getEditText().setText(address);
			pendingLocationComponents.get(i).getInputSaveField().setText(address);
			pendingLocationComponents.get(i).getEditText().setFocusable(false);
		}

		// fieldName must be registered here. The empty name from loadLayout never gets this far,
		// because that call sets locationPending.
		locationComponentsByField.get(fieldName).getEditText().setText(address);
		locationComponentsByField.get(fieldName).getInputSaveField().setText(address);
		if (latitude != null && !"".equals(latitude)
				&& longitude != null && !"".equals(longitude)) {
			// Coordinates are appended to the save field only when both latitude and longitude are
			// non-empty.
			locationComponentsByField.get(fieldName).getInputSaveField().setText(address + FileDownloader.LOCATION_SEPARATOR + locationCoordinates);
		}

	}

	/**
	 * 根据字段类型创建组件
	 */
	private static MobileBaseLayoutComponent createComponent(
			Context context,
			CustomizableLayoutField field,
			Cell cell,
			String fieldType,
			String fieldName,
			String displayLabel,
			boolean readOnly,
			boolean required,
			String value,
			ScrollView scrollView) {

		// Maps the field type, ignoring case, to a component; an unknown type returns null.
		// Contact-style types share TextComponent with the type passed through, number and percent
		// share NumberComponent, and dates read the static pageStatus.
		MobileBaseLayoutComponent curComponent = null;
		if ("Text".equalsIgnoreCase(fieldType)) {
			curComponent = new TextComponent(context, cell.getEntity(), fieldName,
					displayLabel, readOnly, required, value);
		} else if ("phone".equalsIgnoreCase(fieldType) ||
				"qq".equalsIgnoreCase(fieldType) ||
				"weibo".equalsIgnoreCase(fieldType) ||
				"wechat".equalsIgnoreCase(fieldType) ||
				"url".equalsIgnoreCase(fieldType) ||
				"email".equalsIgnoreCase(fieldType) ||
				"autonumber".equalsIgnoreCase(fieldType)) {
			curComponent = new TextComponent(context, cell.getEntity(), fieldName,
					displayLabel, fieldType, readOnly, required, value);
		} else if ("TextArea".equalsIgnoreCase(fieldType)) {
			// TextArea uses the cell's row count, or 3 when it is not positive.
			int rows = cell.getRows() > 0 ? cell.getRows() : 3;

			curComponent = new TextAreaComponent(context, cell.getEntity(), fieldName,
					displayLabel, rows, readOnly, required, value);
		} else if ("Number".equalsIgnoreCase(fieldType)) {
			curComponent = new NumberComponent(context, cell.getEntity(), fieldName,
					displayLabel, readOnly, required, value);
		} else if ("percent".equalsIgnoreCase(fieldType)) {
			curComponent = new NumberComponent(context, cell.getEntity(), fieldName,
					displayLabel, readOnly, required, value);
		} else if ("Money".equalsIgnoreCase(fieldType)) {
			curComponent = new MoneyComponent(context, cell.getEntity(), fieldName,
					displayLabel, readOnly, required, value);
		} else if ("Multi".equalsIgnoreCase(fieldType)) {

			List<Option> options = field.getOptionItems();
			curComponent = new MultiOptionComponent(context, cell.getEntity(), fieldName,
					displayLabel, options, readOnly, required, value);
		} else if ("PickList".equalsIgnoreCase(fieldType)) {
			List<PickListEntry> selectPickListEntries = field.getListEntries();

			curComponent = new PickListComponent(context, cell.getEntity(), fieldName,
					displayLabel, selectPickListEntries, readOnly, required, value);

		} else if ("DatePicker".equalsIgnoreCase(fieldType)) {
			String datePickerType = field.getDateType();

			curComponent = new DatePickerComponent(context, cell.getEntity(), fieldName,
					displayLabel, cell.getLength(), datePickerType,
					readOnly, required, value, pageStatus);
		} else if ("Bool".equalsIgnoreCase(fieldType) || "Boolean".equalsIgnoreCase(fieldType)) {
			curComponent = new BooleanComponent(context, cell.getEntity(), fieldName,
					displayLabel, readOnly, required, value);
		} else if ("Lookup".equalsIgnoreCase(fieldType)) {
			String lookupEntity = field.getLookupEntity();
			String lookupShowFields = field.getLookupShowFields();
			curComponent = new LookupComponent(context, cell.getEntity(), fieldName,
					displayLabel, lookupEntity, lookupShowFields,
					readOnly, required, value);
		} else if ("referencelist".equalsIgnoreCase(fieldType)) {
			String lookupEntity = field.getLookupEntity();
			String lookupShowFields = field.getLookupShowFields();
			curComponent = new LookupMultipleComponent(context, cell.getEntity(), fieldName,
					displayLabel, lookupEntity, lookupShowFields,
					readOnly, required, value);

		} else if ("Picture".equalsIgnoreCase(fieldType)) {
			curComponent = new PictureComponent(context, cell.getEntity(), fieldName,
					displayLabel, cell.getPictures(), cell.isAllowPhotograph(),
					cell.isAllowUpload(), readOnly, required, scrollView, value);
		} else if ("Location".equalsIgnoreCase(fieldType)) {
			curComponent = new LocationComponent(context, cell.getEntity(), fieldName,
					displayLabel, cell.isAutoLocation(), readOnly, required, value);
		} else if ("attachment".equalsIgnoreCase(fieldType)) {
			curComponent = new AttachmentComponent(context, cell.getEntity(), fieldName,
					displayLabel, cell.isAllowUpload(), readOnly, required, scrollView, value);

		}

		return curComponent;
	}

	/**
	 * 新增页面在值为空时使用默认值，日期类型按长度截取
	 */
	private static String resolveDefaultValue(Cell cell, String defaultValue, String value, String pageStatus, List<CustomizableLayoutField> fields, String fieldName) {
		// Applies only on new pages when the value is empty and the default is non-empty and not
		// "undefined". Non-date cells take the default of the last matching field definition.
		// "$NOW$" formats the current time at precision 1 to 6, and other date defaults are cut to
		// 4, 7, 10, 13, 16 or 19 characters. A 19-character default on a length-3 cell keeps its
		// first 10 characters.
		if (StringUtils.isEmpty(value) && !StringUtils.isEmpty(defaultValue)
				&& "NEWPAGE".equalsIgnoreCase(pageStatus) && !"undefined".equals(defaultValue)) {
			// Cell types "date" and "datetime" are matched ignoring case.
			if (!cell.getType().equalsIgnoreCase("date") && !cell.getType().equalsIgnoreCase("datetime")) {
				for (CustomizableLayoutField oneField : fields) {
					if (oneField.getFieldName().equals(fieldName) && oneField.getEntityName().equals(cell.getEntity())) {
						defaultValue = oneField.getDefaultValue();
					}
				}
			} else if (defaultValue.equalsIgnoreCase("$NOW$")) {
				// A length outside 1 to 6 leaves "$NOW$" unchanged.
				if (cell.getLength() == 1) {
					defaultValue = DateFormatUtil.formatYear(new Date());
				} else if (cell.getLength() == 2) {
					defaultValue = DateFormatUtil.formatYearMonth(new Date());
				} else if (cell.getLength() == 3) {
					defaultValue = DateFormatUtil.formatDate(new Date());
				} else if (cell.getLength() == 4) {
					defaultValue = DateFormatUtil.formatDateHour(new Date());
				} else if (cell.getLength() == 5) {
					defaultValue = DateFormatUtil.formatDateMinute(new Date());
				} else if (cell.getLength() == 6) {
					defaultValue = DateFormatUtil.formatDateTime(new Date());
				}
			} else if (cell.getLength() == 1) {
				if (defaultValue.length() > 4) {
					defaultValue = defaultValue.substring(0, 4);
				}
			} else if (cell.getLength() == 2) {
				if (defaultValue.length() > 7) {
					defaultValue = defaultValue.substring(0, 7);
				}
			} else if (cell.getLength() == 3) {
				if (defaultValue.length() > 10) {
					defaultValue = defaultValue.substring(0, 10);
				}
			} else if (cell.getLength() == 4) {
				if (defaultValue.length() > 13) {
					defaultValue = defaultValue.substring(0, 13);
				}
			} else if (cell.getLength() == 5) {
				if (defaultValue.length() > 16) {
					defaultValue = defaultValue.substring(0, 16);
				}
			} else if (cell.getLength() == 6 && defaultValue.length() > 19) {
				defaultValue = defaultValue.substring(0, 19);
			}
			value = defaultValue;
		}
		return value;
	}

	protected void bindLookupTouch(LookupComponent lookupComponent, LookupMultipleComponent lookupMultipleComponent,
			Map<String, String> fieldMapping, boolean isMultiple) {
		// isMultiple decides which component is used; the other argument may be null. Read-only
		// lookups get no touch listener.
		if (!isMultiple) {
			if (!lookupComponent.getReadonly()) {
				String fieldName = lookupComponent.getFieldName();
				String lookupEntity = lookupComponent.getLookupEntity();
				String lookupShowFields = lookupComponent.getLookupShowFields();
				lookupComponent.getLookupBox().setOnTouchListener(new LookupTouchListener(lookupComponent,
						lookupMultipleComponent, fieldName, lookupEntity, lookupShowFields, fieldMapping, isMultiple));
			}
		} else if (!lookupMultipleComponent.getReadonly()) {
			String fieldName = lookupMultipleComponent.getFieldName();
			String lookupEntity = lookupMultipleComponent.getLookupEntity();
			String lookupShowFields = lookupMultipleComponent.getLookupShowFields();
			lookupMultipleComponent.getLookupBox().setOnTouchListener(new LookupTouchListener(lookupComponent,
					lookupMultipleComponent, fieldName, lookupEntity, lookupShowFields, fieldMapping, isMultiple));
		}
	}

	/**
	 * Read-only attachments get no add action.
	 */
	private void bindAttachment(AttachmentComponent component) {
		if (component.getReadonly()) {
			return;
		}
		final String fieldName = component.getFieldName();
		final String lookupEntity = component.getLookupEntity();
		component.getAttachmentAddImg().setOnClickListener(new AttachmentAddListener(fieldName, lookupEntity));
	}

	/**
	 * Remembers the field so the 1004 result knows where to add the file; the picker is opened
	 * with request code 1.
	 */
	private void openAttachmentFiles(String fieldName) {
		currentAttachment = attachmentComponents.get(fieldName);

		Intent intent = new Intent(this, LocalFilesActivity.class);
		intent.putExtra("attachParam", "eventAttach");
		startActivityForResult(intent, 1);
		ActivityTransitionUtils.applyEnterTransition(this);
	}

	protected void bindPicture(PictureComponent component, boolean allowPhotograph, boolean allowUpload) {

		if (component.getReadonly()) {
			return;
		}
		String fieldName = component.getFieldName();
		String lookupEntity = component.getLookupEntity();
		ImageView photoAddImage = component.getPhotoAddImg();
		component.getFlowLayout();
		component.getPhotoShowLay();
		component.getProgressBar();
		component.getPictureUrlField();
		// The add image opens the gallery, the camera or a chooser, depending on the two cell
		// flags.
		photoAddImage.setOnClickListener(new PhotoAddListener(fieldName, lookupEntity, allowPhotograph, allowUpload));

	}

	/**
	 * The chosen item is matched by its label text, not by position constants.
	 */
	private void showPhotoSourceDialog(View view, final String fieldName) {
		pickMenuItems = new ArrayList<String>();
		pickMenuItems.add(getString(R.string.event_activity_upload_localpic));
		pickMenuItems.add(getString(R.string.event_activity_upload_take_pic));

		PopupMenuHelper.show(view.getContext(), view, pickMenuItems,
				null, new OperItemClickListener() {
			@Override
			public void onOperItemClick(AdapterView<?> parent,
					View view, int position, long id) {
				String selectedName = pickMenuItems.get(position);
				if (selectedName.equals(getString(R.string.event_activity_upload_localpic))) {
					openGalleryPicker(fieldName);
				} else if (selectedName.equals(getString(R.string.event_activity_upload_take_pic))) {
					openCamera(fieldName);
				}
			}
		});
	}

	/**
	 * Passes the field's current URL list and buffer so the picker starts from what is already
	 * attached; the request code is the field's gallery code.
	 */
	private void openGalleryPicker(String fieldName) {
		ArrayList<String> photoLists = new ArrayList<String>();
		String photoBuffer = pictureBuffers.containsKey(fieldName) ? pictureBuffers
				.get(fieldName).toString() : "";
		Intent intent = new Intent();
		intent.setClass(this, EventImgFileListActivity.class);
		intent.putStringArrayListExtra("photolists",
				pictureFileNames.containsKey(fieldName) ? pictureFileNames
						.get(fieldName) : photoLists);
		intent.putExtra("photobuffer", photoBuffer);
		startActivityForResult(intent,
				galleryRequestCodes.get(fieldName));
	}

	/**
	 * Inserts an empty image row so the camera writes into it; the RESULT_OK branch reads it back
	 * by the field's camera code.
	 */
	private void openCamera(String fieldName) {

		// 用来存放拍照uri的地址
		cameraImageUri = getContentResolver().insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());

		Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// 设置拍照后图片保存的位置
		takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
		startActivityForResult(takePhotoIntent,
				cameraRequestCodes.get(fieldName));
	}

	/**
	 * 加载只读的布局
	 */
	public static void loadReadOnlyLayout(final Context context, final String entityName, final String entityId,
			String historyId, String layoutType, final OnPopMenuShowListener viewListener,
			final LayoutLoadListener loadListener, final FieldViewBinder binder, final ErrorMessageCallback errorCallback) {
		// Works without an activity instance, but context must be an Activity because error paths
		// and detail taps cast it. isView is sent as true, and error responses call errorCallback,
		// which must then be non-null.
		RequestParams params = new RequestParams();
		params.put("entityName", entityName);
		params.put("entityId", entityId);
		params.put("isView", Boolean.valueOf(true));
		if (isScanCodeMode()) {
			params.put("scanCode", "dinjin");
		}
		params.put("historyId", historyId == null ? "" : historyId);
		params.put("layoutType", layoutType == null ? "" : layoutType);
		HttpUtils.request("mobileApp/queryCustomizableLayout", params,
				new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				Log.d("response:", response);
				if (!JsonUtil.isValidJson(response)) {
					ToastUtils.showToast(context, R.string.backend_has_been_settings_layout);
					((Activity) context).finish();
				} else if (JsonUtil.hasError(response)) {
					String msg = JsonUtil.getErrorMessage(response);
					if (!"请求数据失败".equals(msg)) {
						errorCallback.onError(msg);
					} else {
						errorCallback.onError(context.getString(R.string.backend_has_been_settings_layout));
					}
					((Activity) context).finish();
					DialogUtils.dismissLoadingDialog();
				} else if (JsonUtil.hasKey(response, "NotCurrentFZRError")) {
					ToastUtils.show(context, JsonUtil.getValue(response, "NotCurrentFZRError"));
					((Activity) context).finish();
					DialogUtils.dismissLoadingDialog();
				} else if (JsonUtil.hasKey(response, "NoFZRError")) {
					ToastUtils.show(context, JsonUtil.getValue(response, "NoFZRError"));
					((Activity) context).finish();
					DialogUtils.dismissLoadingDialog();
				} else {
					// Writes the shared status, so any live form instance also sees READONLYPAGE.
					pageStatus = "READONLYPAGE";
					CustomizableLayoutJsonEntity layoutJsonEntity = JsonUtil.parseLayoutEntity(response);
					View view = buildReadOnlyView(context, entityId, entityName, layoutJsonEntity, binder);
					if (viewListener != null) {
						viewListener.onAnchorClick(view);
					}
					if (loadListener != null) {
						loadListener.onLayoutLoaded(layoutJsonEntity);
					}
				}
			}
		});
	}

	/**
	 * 构造只读页面，显示所有的Section
	 */
	private static View buildReadOnlyView(final Context context, String entityId, String entityName,
			CustomizableLayoutJsonEntity layoutJsonEntity, FieldViewBinder binder) {

		// Builds a white scroll view with every section: a header per titled section, then the
		// section's non-blank cells as read-only components with dividers. Detail and related
		// lists are appended later, when their requests return.
		ScrollView readOnlyScrollView = new ScrollView(context);
		readOnlyScrollView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		readOnlyScrollView.setBackgroundColor(Color.WHITE);

		LinearLayout sectionLayout = new LinearLayout(context);
		LinearLayout.LayoutParams sectionLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		sectionLayout.setLayoutParams(sectionLayoutParams);
		sectionLayout.setOrientation(LinearLayout.VERTICAL);
		sectionLayout.setBackgroundColor(Color.WHITE);

		Map<String, String> data = layoutJsonEntity.getData();
		List<CustomizableLayoutField> fields = layoutJsonEntity.getFields();
		if (fields != null) {

			LinearLayout.LayoutParams detailSectionLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			detailSectionLayoutParams.topMargin = DensityUtils.dip2px(context, 15.0F);

			// The first titled header has no top margin and later ones get 15 dp.
			int sectionIndex = 0;

			for (CustomizableLayoutSection section : layoutJsonEntity.getLayout().getSections()) {

				String sectionName = section.getTitle();

				final LinearLayout sectionItemlayout = new LinearLayout(context);
				sectionItemlayout.setLayoutParams(sectionLayoutParams);
				sectionItemlayout.setOrientation(LinearLayout.VERTICAL);
				sectionItemlayout.setBackgroundColor(Color.WHITE);

				if (sectionName != null) {

					View sectionView = LayoutInflater.from(context).inflate(R.layout.editable_activity_section_header, null);

					TextView sectionTextView = (TextView) sectionView.findViewById(R.id.section_label_tv);

					sectionTextView.setText(sectionName);

					if (sectionIndex != 0) {
						sectionView.setLayoutParams(detailSectionLayoutParams);
					}
					sectionIndex++;

					final GoogleIconTextView iconTextView = (GoogleIconTextView) sectionView.findViewById(R.id.section_header_right_icon);

					String isSpreadAttr = section.getIsSpread();
					// Any isSpread value other than null or "false" starts the section hidden.
					boolean isSpread = isSpreadAttr != null && !"false".equals(isSpreadAttr);

					if (isSpread) {
						sectionItemlayout.setVisibility(View.GONE);
					} else {
						iconTextView.setIconValue("E313");
					}

					sectionView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							if (sectionItemlayout.getVisibility() == View.GONE) {
								sectionItemlayout.setVisibility(View.VISIBLE);
								iconTextView.setIconValue("E313");
							} else {
								sectionItemlayout.setVisibility(View.GONE);
								iconTextView.setIconValue("E315");
							}
						}
					});

					sectionLayout.addView(sectionView);
				}

				for (Cell c : section.obtainCells()) {

					CustomizableLayoutField field = findField(fields, c);
					if (field == null) {
						continue;
					}

					// Readability comes from the field definition here, not the cell.
					boolean isCellReadable = field.isReadable();

					// 扫码模式下定金、收卡的字段都显示
					if ((!"e__dj".equals(entityName) && !"e__sk".equals(entityName) || !isScanCodeMode()) && !isCellReadable) {
						// Because && binds tighter than ||, an unreadable field is skipped unless
						// scan-code mode is on and the entity is e__dj or e__sk. For example, an
						// unreadable e__dj field in scan mode is still shown.
						continue;
					}

					String fieldName = field.getFieldName();
					String fieldType = field.getFieldType();
					String displayLabel = field.getDisplayLabel();
					String value;

					if ("PickList".equalsIgnoreCase(fieldType)) {
						// Picklists use the stored code under "field-value".
						value = data.containsKey(fieldName + "-value") ? data.get(fieldName + "-value") : "";
					} else {
						value = data.containsKey(fieldName) ? data.get(fieldName) : "";
					}

					// Fields without a non-blank value are not shown at all.
					if (value != null && !"".equals(value.trim())) {

						MobileBaseLayoutComponent component = createComponent(
								context,
								field,
								c,
								fieldType,
								fieldName,
								displayLabel,
								true,
								false,
								value,
								readOnlyScrollView);

						if (component != null) {

							//绑定属性数据，并且进行数据转换
							fillComponentValue(component, fieldName,
									fieldType,
									value,
									layoutJsonEntity.getIdFieldName(),
									data);

							if (binder != null) {
								binder.bindFieldView(context,
										(LinearLayout) component.getView(), field, data);
							}

							sectionItemlayout.addView(component.getView());

							TextView divider = new TextView(context);
							LinearLayout.LayoutParams dividerParam = new LinearLayout.LayoutParams(
									ViewGroup.LayoutParams.MATCH_PARENT, 1);
							divider.setLayoutParams(dividerParam);
							divider.setBackgroundColor(0xFFE2E2E3);
							sectionItemlayout.addView(divider);
						}
					}
				}

				sectionLayout.addView(sectionItemlayout);

			}

		}

		//添加明细列表或关联列表
		CustomizableLayout layout = layoutJsonEntity.getLayout();
		// A main entity with a detail entity gets the detail list, which also adds related lists;
		// any other entity gets only related lists.
		if (layout != null && layout.isMainEntity()
				&& !TextUtils.isEmpty(layout.getDetailEntityName())) {
			// The master ID comes from the response data and the detail filter uses the entity ID
			// passed in.
			addDetailList(context, sectionLayout, layoutJsonEntity.getEntityName(),
					layoutJsonEntity.getData().get(layoutJsonEntity.getIdFieldName()),
					layoutJsonEntity.getIdFieldName(),
					layoutJsonEntity.getLayout().getDetailEntityName(),
					entityId,
					false);
		} else {
			addRelatedList(context, entityName, entityId, sectionLayout);
		}

		//显示关联的二维码
		if ("e__xbk".equals(entityName)) {
			// e__xbk shows a 120 dp QR image built from c__kahao; tapping it opens a larger
			// version in a dialog.
			ImageView codeImg = new ImageView(context);

			LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(
					DensityUtils.dip2px(context, 120.0F),
					DensityUtils.dip2px(context, 120.0F));
			imgParams.gravity = Gravity.CENTER;
			codeImg.setLayoutParams(imgParams);

			Map<String, String> map = layoutJsonEntity.getData();
			if (map != null && map.containsKey("c__kahao")) {

				final String cardNo = map.get("c__kahao");
				ImageLoader.loadImage(context,
						codeImg,
						"https://qrcode.example/qrcode/gen?t=http://cards.example/hd/qrview?no=" + cardNo + "&w=150",
						Integer.valueOf(R.drawable.choice_imgbg), Integer.valueOf(R.drawable.choice_imgbg));

				codeImg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						//查看大图二维码
						String readCardQRUrl = "https://qrcode.example/qrcode/gen?t=http://cards.example/hd/qrview?no=" + cardNo + "&w=260";
						DialogUtils.showQrCodeDialog(context, readCardQRUrl).show();
					}
				});

				sectionLayout.addView(codeImg);
			}

		} else if ("e__gxwt".equals(entityName)) {
			// e__gxwt shows comments for this record in ascending creation order.
			String criteria = String.format(
					" (objectId='%s') order by createdOn asc ", entityId);
			sectionLayout.addView(new AccountEventCommentView(context, criteria, "Comment").createView());
		}

		readOnlyScrollView.addView(sectionLayout);

		return readOnlyScrollView;
	}

	/**
	 * 加载关联列表
	 */
	private static void addRelatedList(final Context context, String entityName, String entityId, final LinearLayout parent) {
		// Only e__sctyhz and e__sctyjl get this list; it queries up to 9999 e__xlqk records linked
		// to the ID through the matching relation field. The header and the list or a no-data view
		// are appended when the response arrives.
		if ("e__sctyhz".equals(entityName) || "e__sctyjl".equals(entityName)) {

			LinearLayout.LayoutParams detailSectionLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			detailSectionLayoutParams.topMargin = DensityUtils.dip2px(context, 15.0F);

			final View detailSectionHeadViewItem = LayoutInflater.from(context).inflate(R.layout.editable_activity_section_header, null);

			TextView sectionTextView = (TextView) detailSectionHeadViewItem.findViewById(R.id.section_label_tv);

			sectionTextView.setText("示例品牌本年度各渠道销量计划");

			detailSectionHeadViewItem.setLayoutParams(detailSectionLayoutParams);

			final GoogleIconTextView iconTextView = (GoogleIconTextView) detailSectionHeadViewItem.findViewById(R.id.section_header_right_icon);

			String criteria = "";
			if ("e__sctyhz".equals(entityName)) {
				criteria = String.format(
						" (1=1) and (c__guanliantiaoyanhuizong='%s') order by createdOn desc ", entityId);
			} else if ("e__sctyjl".equals(entityName)) {
				criteria = String.format(
						" (1=1) and (c__guanliantiaoyanjilu='%s') order by createdOn desc ", entityId);
			}

			RequestParams params = new RequestParams();
			params.put("entityName", "e__xlqk");
			params.put("criteria", criteria);
			params.put("firstResult", "0");
			params.put("maxResults", "9999");
			HttpUtils.request("mobileApp/queryCustomizableListView", params,
					new JsonResponseHandler() {

						@Override
						public void onSuccess(String response) {
							LogUtils.logDebug("response:", response);

							if (!JsonUtil.isValidJson(response)) {
								ToastUtils.showToast(context,
										R.string.backend_data_request_fail);
							} else if (!JsonUtil.hasError(response) && !JsonUtil.hasKey(response, "layoutError")) {

								// The record ID is read from the row view tagged
								// "listview_id_field_tag".
								ItemClickListener itemClickListener = new ItemClickListener() {
									@Override
									public void onClick(View view,
											Map<String, String> dataRecord) {

										TextView textView = (TextView) view.findViewWithTag("listview_id_field_tag");
										String recordId = textView.getText().toString()
												.trim();

										Intent intent = new Intent(context, GenericHomePageActivity.class);
										intent.putExtra("entityName", "e__xlqk");
										intent.putExtra("entityId", recordId);
										context.startActivity(intent);
									}
								};

								CustomizableListViewJsonEntity listViewJsonEntity = JsonUtil.parseCustomizableListView(response);
								List<Map<String, String>> dataList = listViewJsonEntity.getDataList();

								if (dataList != null && dataList.size() != 0) {
									boolean isShowHeader = "true".equals(listViewJsonEntity.getSection().getIsShowFieldName());
									CustomizableListViewAdapter listAdapter = new CustomizableListViewAdapter(context,
											listViewJsonEntity, itemClickListener, null, false, isShowHeader);

									ListView listView = new NoScrollListView(context);
									listView.setDividerHeight(DensityUtils.dip2px(context, 8.0F));
									listView.setPadding(DensityUtils.dip2px(context, 4.0F), 0, DensityUtils.dip2px(context, 4.0F), 0);// 去除两边的边距
									listView.setDivider(null);
									listView.setAdapter(listAdapter);

									bindSectionToggle(detailSectionHeadViewItem, iconTextView, listView, parent);
								} else {
									View noDataView = LayoutInflater.from(context).inflate(R.layout.page_no_data_tips, null);
									TextView noDataRemind = (TextView) noDataView.findViewById(R.id.page_no_data_remind);
									noDataRemind.setText(R.string.current_no_data_relate_record);

									bindSectionToggle(detailSectionHeadViewItem, iconTextView, noDataView, parent);
								}
							} else {
								// A layoutError response and other failures both still show the
								// header with a no-data view.
								if (JsonUtil.hasKey(response, "layoutError")) {
									ToastUtils.showToast(context,
											R.string.backend_data_no_layout_fail);
								} else {
									ToastUtils.showToast(context,
											R.string.backend_data_request_fail);
								}

								View noDataView = LayoutInflater.from(context).inflate(R.layout.page_no_data_tips, null);
								TextView noDataRemind = (TextView) noDataView.findViewById(R.id.page_no_data_remind);
								noDataRemind.setText(R.string.current_no_data_relate_record);

								bindSectionToggle(detailSectionHeadViewItem, iconTextView, noDataView, parent);
							}
						}

					});
		}
	}

	/**
	 * Appends the header and then the content, starting expanded.
	 */
	private static void bindSectionToggle(View sectionHeaderView, final GoogleIconTextView iconTextView, final View sectionView, LinearLayout layout) {

		sectionHeaderView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (sectionView.getVisibility() == View.GONE) {
					sectionView.setVisibility(View.VISIBLE);
					iconTextView.setIconValue("E313");
				} else {
					sectionView.setVisibility(View.GONE);
					iconTextView.setIconValue("E315");
				}
			}
		});
		sectionView.setVisibility(View.VISIBLE);
		iconTextView.setIconValue("E313");
		layout.addView(sectionHeaderView);
		layout.addView(sectionView);
	}

	/**
	 * 加载明细列表
	 */
	protected static void addDetailList(final Context context, final LinearLayout parent,
			final String masterEntityName, final String masterIdValue, final String masterIdFieldName,
			final String detailEntityName, String masterDetailId, final boolean readOnly) {

		// Queries up to 99999 detail rows for the master ID. A bad response only shows a toast and
		// adds nothing.
		RequestParams params = new RequestParams();
		params.put("entityName", detailEntityName);
		params.put("criteria", String.format("$masterDetailId$='%s'", masterDetailId));
		params.put("firstResult", "0");
		params.put("maxResults", "99999");

		//扫码模式查看定金明细时，需要提供扫码的状态
		if ("e__djmx".equals(detailEntityName) && isScanCodeMode()) {
			params.put("scanCode", "dinjinmx");
		}

		HttpUtils.request("mobileApp/queryCustomizableListView", params,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {
						LogUtils.logDebug("response:", response);

						if (!JsonUtil.isValidJson(response)) {
							ToastUtils.showToast(context,
									R.string.backend_data_request_fail);
							return;
						}

						if (JsonUtil.hasError(response)) {
							ToastUtils.showToast(context,
									R.string.backend_data_request_fail);
							return;
						}

						final CustomizableListViewJsonEntity listViewJsonEntity = JsonUtil.parseCustomizableListView(response);

						ItemClickListener itemClickListener = new ItemClickListener() {
							@Override
							public void onClick(View view, Map<String, String> dataRecord) {

								// Opened with request code 9999 through the context cast to an
								// Activity.
								Intent intent = new Intent(context,
										GenericSingleDetailActivity.class);

								intent.putExtra("detailEntityName", listViewJsonEntity.getEntityName());
								intent.putExtra("detailIdValue", dataRecord.get(listViewJsonEntity.getIdFieldName()));

								intent.putExtra("mainEntityName", masterEntityName);
								intent.putExtra("mainIdValue", masterIdValue);
								intent.putExtra("mainIdFieldName", masterIdFieldName);

								((Activity) context).startActivityForResult(intent, 9999);
							}
						};

						boolean isShowHeader = "true".equals(listViewJsonEntity.getSection().getIsShowFieldName());

						CustomizableListViewAdapter listAdapter = new CustomizableListViewAdapter(context,
								listViewJsonEntity, itemClickListener, null, false, isShowHeader);

						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						layoutParams.topMargin = DensityUtils.dip2px(context, 15.0F);

						View detailSectionHeadViewItem = LayoutInflater.from(context).inflate(R.layout.editable_activity_section_header, null);

						TextView sectionTextView = (TextView) detailSectionHeadViewItem.findViewById(R.id.section_label_tv);
						// e__sctyhzmx and e__sctyjlmx use the fixed title "各品牌销量及占有率".
						if (!"e__sctyhzmx".equals(detailEntityName)
								&& !"e__sctyjlmx".equals(detailEntityName)) {
							sectionTextView.setText(listViewJsonEntity.getEntityLabel());
						} else {
							sectionTextView.setText("各品牌销量及占有率");
						}
						detailSectionHeadViewItem.setLayoutParams(layoutParams);

						final GoogleIconTextView iconTextView = (GoogleIconTextView) detailSectionHeadViewItem.findViewById(R.id.section_header_right_icon);

						detailSectionHeadViewItem.setTag("detailSectionHeader");

						final ListView listView = new NoScrollListView(context);
						listView.setDividerHeight(DensityUtils.dip2px(context, 8.0F));
						listView.setPadding(DensityUtils.dip2px(context, 4.0F), 0, DensityUtils.dip2px(context, 4.0F), 0);// 去除两边的边距
						listView.setDivider(null);
						listView.setAdapter(listAdapter);

						String isSpreadFlag = listViewJsonEntity.getSection().getIsSpread();
						boolean detailReadOnly = readOnly;
						boolean isSpread = isSpreadFlag != null && !"false".equals(isSpreadFlag);

						// A spread flag other than null or "false" starts the list hidden.
						if (isSpread) {
							listView.setVisibility(View.GONE);
						} else {
							iconTextView.setIconValue("E313");
						}

						detailSectionHeadViewItem.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (listView.getVisibility() == View.GONE) {
									listView.setVisibility(View.VISIBLE);
									iconTextView.setIconValue("E313");
								} else {
									listView.setVisibility(View.GONE);
									iconTextView.setIconValue("E315");
								}
							}
						});

						parent.addView(detailSectionHeadViewItem);
						parent.addView(listView);

						//加载关联列表
						addRelatedList(context, masterEntityName, masterIdValue, parent);
					}

				});

	}

	/**
	 * 把值写入只读页面的组件
	 */
	protected static void fillComponentValue(MobileBaseLayoutComponent curComponent,
			String fieldName,
			String fieldType,
			String value,
			String idFieldName,
			Map<String, String> data) {

		// A null component is ignored; otherwise the raw value is set first, and the steps below
		// add IDs or split values for some types.
		if (curComponent == null) {
			return;
		}

		curComponent.setValue(value);

		if ("Lookup".equalsIgnoreCase(fieldType)) {
			String idValue = data.containsKey(fieldName + "-value") ? data.get(fieldName + "-value") : "";
			((LookupComponent) curComponent).setIdValue(idValue);
		} else if ("Picture".equalsIgnoreCase(fieldType)) {
			// Each stored URL is passed to setIdValue in order.
			String[] values = value.split(FileDownloader.SEPARATOR_REGEX);
			for (int i = 0; i < values.length; i++) {
				((PictureComponent) curComponent).setIdValue(values[i]);
			}
		} else if ("attachment".equals(fieldType)) {
			String attachmentIds = data.get(curComponent.getFieldName());
			String attId = data.get(idFieldName);
			if (attachmentIds != null && !"".equals(attachmentIds)) {
				((AttachmentComponent) curComponent).setValue(attachmentIds);
				((AttachmentComponent) curComponent).setIdValue(attId, false);
			}
		} else if ("Location".equalsIgnoreCase(fieldType)) {
			// Only the address part before the location separator is shown.
			String[] location = value.split(FileDownloader.LOCATION_SPLIT_REGEX);
			((LocationComponent) curComponent).setInputValue(location[0]);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 7001 goes to the detail adapter; every other result is dispatched by result
		// code, with RESULT_OK checked last, so the camera branch runs only when no other code
		// matched.
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 7001) {

			if (detailListAdapter != null) {
				detailListAdapter.onActivityResult(requestCode, resultCode, data);
			}

		} else if (resultCode == 2001) {

			// A single-lookup result carries the field, ID and display text; the field must be
			// registered in lookupComponents.
			String field = data.getStringExtra("field");
			String idValue = data.getStringExtra("idValue");
			String idValueForDisplay = data.getStringExtra("fieldValue");
			lastLookupValue = idValueForDisplay;
			String entityName = data.getStringExtra("entityName");
			LookupComponent component = lookupComponents.get(field);
			component.setIdValue(idValue);
			component.setValue(idValueForDisplay);
			component.setValueForDisplay(idValueForDisplay);
			HashMap<String, String> backfillData = (HashMap<String, String>) data.getSerializableExtra("backfillData");
			if (layoutListener != null) {
				// The listener is told about the new value before backfill runs.
				layoutListener.onLookupBackfilled(component, null);
			}

			//选择产品大类时，给明细设置过滤条件
			if ("e__dj".equals(entityName)
					&& "c__chanpindalei".equals(field)
					&& detailListAdapter != null) {
				// entityName here comes from the result extras, not from this activity's field.
				detailListAdapter.setCategoryContext(idValue, idValueForDisplay);
			}

			// Only components whose entity equals the result's entityName are backfilled.
			if (backfillData != null && backfillData.size() > 0) {
				backfillComponents(backfillData, entityName);
			}
		} else if (resultCode == 2031) {
			String field = data.getStringExtra("field");
			ArrayList<String> idValue = data.getStringArrayListExtra("idValue");
			ArrayList<String> idValueForDisplay = data.getStringArrayListExtra("fieldValue");
			String entityName = data.getStringExtra("entityName");
			LookupMultipleComponent component = lookupMultipleComponents.get(field);
			// IDs and display texts are joined with a trailing comma: "a" and "b" become "a,b,".
			String value = "";
			for (String id : idValue) {
				value += id + ",";
			}

			String valueForDisplay = "";
			for (String valueDisplay : idValueForDisplay) {
				valueForDisplay += valueDisplay + ",";
			}
			component.setIdValue(value);
			component.setValue(valueForDisplay);
			component.setValueForDisplay(valueForDisplay);

			HashMap<String, String> backfillData = (HashMap<String, String>) data.getSerializableExtra("backfillData");
			if (layoutListener != null) {
				layoutListener.onLookupBackfilled(null, component);
			}
			if (backfillData != null && backfillData.size() > 0) {
				backfillComponents(backfillData, entityName);
			}
		} else if (resultCode == 3201) {
			// Opens the combined create screen, prefilled with the search word as account name for
			// Account lookups, or otherwise as contactName in initData.
			Intent createContactIntent = new Intent(this, AccountContactCompositeCreateActivity.class);
			createContactIntent.putExtra("pageStatus", "NEWPAGE");
			createContactIntent.putExtra("fieldMapping", data.getSerializableExtra("fieldMapping"));
			if (!StringUtils.isEmpty(data.getStringExtra("searchWord"))) {
				HashMap<String, String> prepareData = new HashMap<String, String>();
				if ("Account".equalsIgnoreCase(data.getStringExtra("lookupEntity"))) {
					createContactIntent.putExtra("accountName", data.getStringExtra("searchWord"));
				} else {
					prepareData.put("contactName", data.getStringExtra("searchWord"));
				}
				SerializableMap tmpmap = new SerializableMap();
				tmpmap.setMap(prepareData);
				Bundle bundle = new Bundle();
				bundle.putSerializable("initData", tmpmap);
				createContactIntent.putExtras(bundle);
				createContactIntent.putExtra("initFormWithDataFlag", "true");
			}
			createContactIntent.putExtra("fromLookupEntityACTFlag", "true");
			startActivityForResult(createContactIntent, 9999);
		} else if (resultCode == 3202) {
			backfillContactAccount(data);
		} else if (resultCode == 1112) {
			// Finds the field whose gallery code equals requestCode. Its photo views are rebuilt
			// from the returned list: existing local files are uploaded, compressed unless
			// original or under "/IM/picFile", and other entries are shown as URLs.
			for (final String fieldName : galleryRequestCodes.keySet()) {
				if (galleryRequestCodes.get(fieldName) == requestCode) {
					PictureComponent pictureComponent = pictureComponents.get(fieldName);
					// Keeps only the last child, which addPhotoView always inserts before.
					pictureComponent.getFlowLayout().removeViews(0, pictureComponent.getFlowLayout().getChildCount() - 1);
					ArrayList<String> files = data.getStringArrayListExtra("files");
					boolean isOriginal = data.getBooleanExtra("isOriginal", false);
					if (files.size() > 0) {
						pictureComponent.getPhotoShowLay().setVisibility(View.VISIBLE);
						for (String photo : files) {
							if (photo == null || "".equals(photo)) {
								continue;
							}
							if (new File(photo).exists()) {
								// Size in bytes, narrowed to int.
								final int fileSize = Long.valueOf(new File(photo).length()).intValue();
								if (!isOriginal && !photo.contains("/IM/picFile")) {
									ImageUtils.compressImage(photo,
											new File(photo).getName(),
											new ImageUtils.ImageCallback() {
										@Override
										public void onImageReady(String imagePath) {
											// The compressed file is uploaded, with the size
											// measured on the original file.
											uploadPhoto(fieldName, imagePath, "photo", true, fileSize, -1);
										}
									});
									continue;
								}
								uploadPhoto(fieldName, photo, "photo", true, fileSize, -1);
								continue;
							}
							if (!photo.endsWith(FileDownloader.ITEM_SEPARATOR)) {
								String photoWithSeparator = photo + FileDownloader.ITEM_SEPARATOR;
							}
							if (photo.contains(FileDownloader.ITEM_SEPARATOR)) {
								// An entry holding separators is split and each URL is shown.
								String[] urls = photo.split(FileDownloader.SEPARATOR_REGEX);
								for (int i = 0; i < urls.length; i++) {
									addPhotoView(pictureComponent.getFlowLayout(), urls[i], "fileUri", pictureComponent);
								}
								continue;
							}
							addPhotoView(pictureComponent.getFlowLayout(), photo, "fileUri", pictureComponent);
						}
					}
				}
			}

		} else if (resultCode == 1004) {

			// Skips a path already attached, rejects files of 50 MiB (52428800 bytes) or more and
			// empty files, and hides the add button once exactly three attachments exist.
			String filepath = data.getStringExtra("filepath");
			if (filepath != null && !"".equals(filepath)) {
				if (!currentAttachment.getInitAttachmentList().contains(filepath)) {
					File file = new File(filepath);
					if (file.length() < 50 * 1024 * 1024) {
						if (file.length() < 1) {
							ToastUtils.showToast(this, R.string.not_upload_an_empty_file);
						} else {
							currentAttachment.addAttaachment(filepath, "localFilePath", "");

							//达到最大数量后隐藏添加按钮
							if (currentAttachment.getInitAttachmentList().size() == 3) {
								currentAttachment.getAttachmentAddImg().setVisibility(View.GONE);
							}
						}
					} else {
						ToastUtils.showToast(this, R.string.file_size_is_not_greater_than_50MB);
					}
				} else {
					ToastUtils.showToast(this, R.string.attach_is_repeat_upload);
				}
			}

		} else if (resultCode == 2005) {
			// Sets every "tags" component of the returned entity.
			for (MobileBaseLayoutComponent component : components) {
				if (("tags".equals(component.getFieldName())) && (component.getEntityName().equals(data.getStringExtra("entityName")))) {
					component.setValue(data.getStringExtra("tags"));
				}
			}
		} else if (resultCode == RESULT_OK) {
			// For the field whose camera code matches, reads the second column of the first row of
			// the inserted image row as the file path and uploads it.
			for (String fieldName : cameraRequestCodes.keySet()) {
				if (cameraRequestCodes.get(fieldName) == requestCode) {
					Cursor cursor = getContentResolver().query(cameraImageUri, null, null, null, null);
					if (cursor == null) {
						continue;
					}
					String photo = null;
					try {
						if (cursor.moveToFirst()) {
							photo = cursor.getString(1);
						}
					} finally {
						cursor.close();
					}
					if (photo != null && !"".equals(photo)) {
						uploadPhoto(fieldName, photo, "photo", true, Long.valueOf(new File(photo).length()).intValue(), -1);
					}
				}
			}
		}
	}

	private void uploadPhoto(String fieldName, final String photo,
			final String flag, boolean isFlag, int fileSize, int maxSize) {

		// Starts false for this path; both callbacks set it to true once the transfer ends.
		uploadStatusMap.put(photo, false);
		final PictureComponent pictureComponent = pictureComponents.get(fieldName);
		FileDownloader.upload(this, photo, new TransferSuccessListener() {
			@Override
			public void onSuccess(String objectKey, String objectUrl) {
				// On success the URL is appended to the field's buffer and a photo view is added.
				if (flag.equals("photo")) {
					appendPhotoPath(pictureComponent.getPhotoShowLay(), objectUrl, pictureComponent);
					addPhotoView(pictureComponent.getFlowLayout(), objectUrl, "fileUri", pictureComponent);
				}

				if (showUploadToast) {
					ToastUtils.show(CustomizableLayoutActivity.this,
							getString(R.string.upload_success));
					showUploadToast = false;
				}

				uploadStatusMap.put(photo, true);
			}
		}, new DownloadFailureListener() {

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBytes,
					Throwable throwable) {
				pictureComponent.getProgressBar().setVisibility(View.GONE);

				if (showUploadToast) {
					ToastUtils.show(CustomizableLayoutActivity.this,
							getString(R.string.upload_fail));
					showUploadToast = false;
				}

				uploadStatusMap.put(photo, true);
			}

		}, new DownloadProgressListener() {
			@Override
			public void onProgress(int current, int total) {
				// The long cast keeps current*100 from overflowing int, as with 30,000,000 bytes;
				// 3,000,000 of 6,000,000 gives 50.
				int percent = (int) ((long) current * 100 / total);
				updateUploadProgress(percent, total, pictureComponent);
			}
		}, isFlag, fileSize, maxSize);
	}

	private void appendPhotoPath(LinearLayout photoShowLayout,
			String fileUri, PictureComponent pictureComponent) {
		String fieldName = pictureComponent.getFieldName();
		// Empty URIs are ignored.
		if (fileUri == null || fileUri.equals("")) {
			return;
		}

		photoShowLayout.setVisibility(View.VISIBLE);
		pictureComponent.getProgressBar().setVisibility(View.GONE);

		// A new buffer copies the old one and appends the URI and separator, so "u1" plus
		// separator with new u2 becomes u1, separator, u2, separator. The component value is set
		// to the same text.
		StringBuffer photoBuffer = new StringBuffer();
		ArrayList<String> photoList = new ArrayList<String>();

		if (pictureBuffers.containsKey(fieldName)) {
			photoBuffer.append(pictureBuffers.get(fieldName));
		}
		photoBuffer.append(fileUri + FileDownloader.ITEM_SEPARATOR);

		if (pictureFileNames.containsKey(fieldName)) {
			photoList = pictureFileNames.get(fieldName);
		}
		// When the field already has a list, this is that stored list, so it grows in place.
		photoList.add(fileUri);

		// 赋值给Picture组件
		pictureComponent.setValue(photoBuffer.toString());

		pictureBuffers.put(fieldName, photoBuffer);
		pictureFileNames.put(fieldName, photoList);
	}

	public void updateUploadProgress(int current, int total,
			PictureComponent pictureComponent) {
		// The bar uses a 0–100 scale and only appears while current is below total.
		if (current < total) {
			pictureComponent.getProgressBar().setMax(100);
			pictureComponent.getProgressBar().setVisibility(View.VISIBLE);
			pictureComponent.getProgressBar().setProgress(current);
		}
	}

	private void addPhotoView(FlowLayout flowLayout, String fileUri,
			String fileType, PictureComponent pictureComponent) {
		// Inserted before the last child so that child stays at the end. Local paths are decoded
		// at 480 by 800, and URLs load by address.
		String fieldName = pictureComponent.getFieldName();
		PhotoView photoView = new PhotoView(this);
		if (fileType.equals("localFilePath")) {
			photoView.setImageBitmap(ImageUtils.decodeSampledBitmap(fileUri, 480, 800));
		} else if (fileType.equals("fileUri")) {
			photoView.setImageUrl(fileUri);
		}
		// Delete is offered only off READONLYPAGE.
		if (!("READONLYPAGE".equals(pageStatus))) {
			photoView.setOnDeleteClickListener(new PhotoDeleteListener(
					pictureComponent.getFlowLayout(), pictureComponent.getPhotoShowLay(), pictureComponent.getPhotoAddImg(), fieldName));
		}
		photoView.setOnClickListener(new PhotoClickListener(fileUri, fieldName));
		flowLayout.addView(photoView,
				flowLayout.getChildCount() - 1);
	}

	/**
	 * Rebuilds the buffer in place without the entry at index and without empty entries; for a, b,
	 * c with index 1 it keeps a and c, each followed by the separator.
	 */
	private void removePhotoAt(int index, StringBuffer photos, String fieldName) {
		String[] photoList = photos.toString().split(FileDownloader.SEPARATOR_REGEX);
		photos.delete(0, photos.length()); // 清空缓存，再添加新的地址
		for (int i = 0; i < photoList.length; i++) {
			if (i != index && photoList[i] != null && !photoList[i].equals("")) {
				photos.append(photoList[i] + FileDownloader.ITEM_SEPARATOR);
			}
		}
		pictureComponents.get(fieldName).setValue(photos.toString());
		pictureBuffers.put(fieldName, photos);
	}

	/**
	 * 把回填数据写入对应的组件
	 */
	private void backfillComponents(HashMap<String, String> data, String targetEntityName) {
		// Only components whose field name is a key in the data and whose entity matches are
		// updated. Lookups with a blank "-value" are cleared, picklists and booleans take the code
		// from "-value" and the text from the bare key, and locations take the address part.
		for (MobileBaseLayoutComponent component : components) {
			if (!data.containsKey(component.getFieldName()) || !targetEntityName.equals(component.getEntityName())) {
				continue;
			}
			if (component instanceof LookupComponent) {
				String idValue = data.get(component.getFieldName() + "-value");

				if (idValue == null || "".equals(idValue.trim())) {
					((LookupComponent) component).setValue("");
					((LookupComponent) component).setIdValue("");
					component.setValueForDisplay("");
				} else {
					((LookupComponent) component).setValue(data.get(component.getFieldName()));
					((LookupComponent) component).setIdValue(idValue);
					component.setValueForDisplay(data.get(component.getFieldName()));
				}
			} else if (component instanceof LookupMultipleComponent) {
				String idValue = data.get(component.getFieldName() + "-value");
				if (idValue == null || "".equals(idValue.trim())) {
					((LookupMultipleComponent) component).setValue("");
					((LookupMultipleComponent) component).setIdValue("");
					component.setValueForDisplay("");
				} else {
					((LookupMultipleComponent) component).setValue(data.get(component.getFieldName()));
					((LookupMultipleComponent) component).setIdValue(idValue);
					component.setValueForDisplay(data.get(component.getFieldName()));
				}
			} else if (component instanceof PickListComponent || component instanceof BooleanComponent) {
				component.setValue(data.get(component.getFieldName() + "-value"));
				component.setValueForDisplay(data.get(component.getFieldName()));
			} else if (component instanceof LocationComponent) {
				String[] location = data.get(component.getFieldName()).split(FileDownloader.LOCATION_SPLIT_REGEX);
				((LocationComponent) component).setInputValue(location[0]);
			} else {
				component.setValue(data.get(component.getFieldName()));
			}
		}
	}

	/**
	 * Every Contact lookup takes contactId and contactName, and every Account lookup takes
	 * accountId and accountName; a missing ID clears the lookup. The backfillData extra must be
	 * present.
	 */
	private void backfillContactAccount(Intent intent) {
		HashMap<String, String> data = (HashMap<String, String>) intent.getSerializableExtra("backfillData");
		for (MobileBaseLayoutComponent component : components) {
			if (component instanceof LookupComponent) {
				LookupComponent lookupComponent = (LookupComponent) component;
				if ("Contact".equalsIgnoreCase(lookupComponent.getLookupEntity())) {
					String idValue = data.get("contactId");

					if (!StringUtils.isEmpty(idValue)) {
						lookupComponent.setValue(data.get("contactName"));
						lookupComponent.setIdValue(idValue);
						lookupComponent.setValueForDisplay(data.get("contactName"));
					} else {
						lookupComponent.setValue("");
						lookupComponent.setIdValue("");
						lookupComponent.setValueForDisplay("");
					}
				} else if ("Account".equalsIgnoreCase(lookupComponent.getLookupEntity())) {
					String idValue = data.get("accountId");

					if (!StringUtils.isEmpty(idValue)) {
						lookupComponent.setValue(data.get("accountName"));
						lookupComponent.setIdValue(idValue);
						lookupComponent.setValueForDisplay(data.get("accountName"));
					} else {
						lookupComponent.setValue("");
						lookupComponent.setIdValue("");
						lookupComponent.setValueForDisplay("");
					}
				}
			}
		}
	}

	/**
	 * 重置界面的属性
	 */
	protected void resetLayout() {
		// Clears views and registries so an open* call can rebuild. It keeps activity, entityId,
		// draftRecord, the detail list, attachment registries, request-code maps and counters, and
		// the static location map.
		if (rootLayout != null) {
			rootLayout.removeAllViews();

			contentLayout = null;
			scrollView = null;
			rootLayout = null;
			addDetailButton = null;
		}

		// Removes this form's components from the shared queue before the list is cleared.
		pendingLocationComponents.removeAll(components);
		components.clear();

		lookupComponents.clear();
		lookupComponentList.clear();

		lookupMultipleComponents.clear();
		lookupMultipleList.clear();

		sectionHeaders.clear();
		sectionLayouts.clear();

		pictureComponents.clear();
		pictureList.clear();

		pictureBuffers.clear();
		pictureFileNames.clear();

		layout = null;
		fields = null;
		entityName = null;
		formData = null;
		headerView = null;

	}

	protected void setLayoutListener(LookupBackfillListener lookupBackfillListener) {
		this.layoutListener = lookupBackfillListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// Stops location updates and removes this form from the shared queue so later fixes do not
		// reach it.
		if (mLocationClient != null) {
			mLocationClient.stop();
		}
		pendingLocationComponents.removeAll(components);
		super.onDestroy();
	}

	public int getStatusBarHeight() {
		Resources resources = getResources();
		// Reads the platform's status_bar_height dimension.
		return resources.getDimensionPixelSize(resources.getIdentifier("status_bar_height", "dimen", "android"));
	}

	/**
	 * 滚动到指定组件并高亮其标签
	 */
	private void scrollToComponent(final MobileBaseLayoutComponent curComponent) {

		// Posted so it runs after layout. It restores the previous label colour, marks this one
		// red, focuses it and scrolls by the window y difference: a component at 900 with the
		// scroll view at 200 scrolls by 700.
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				if (focusedComponent != null && focusedComponent != curComponent) {
					focusedComponent.setLabelTextColor(getResources().getColor(R.color.customizable_layout_label_color));
				}
				focusedComponent = curComponent;
				curComponent.setLabelTextColor(Color.RED);
				curComponent.requestFocus();
				int[] location = new int[2]; // 控件在窗口中的坐标
				int[] scrollLocation = new int[2]; // scrollview 在窗口中的坐标
				curComponent.getView().getLocationInWindow(location);
				scrollView.getLocationInWindow(scrollLocation);
				scrollView.smoothScrollBy(0, location[1] - scrollLocation[1]);
			}
		});

	}

	/**
	 * 滚动到指定字段
	 */
	protected void focusField(String fieldName) {
		// Every component with that field name is scrolled to in turn, so the last match ends in
		// view.
		if (fieldName == null || "".equals(fieldName)) {
			return;
		}

		for (MobileBaseLayoutComponent component : components) {
			if (fieldName.equals(component.getFieldName())) {
				scrollToComponent(component);
			}
		}

	}

	/**
	 * Lets the detail list adapter ask this screen to scroll to one of its components.
	 */
	public interface OnComponentFocusListener {

		void onComponentFocus(MobileBaseLayoutComponent curComponent);
	}

	/**
	 * onLayoutLoaded runs after each successful load; onLookupBackfilled gets the single or the
	 * multi-select component, with the other argument null.
	 */
	public interface LookupBackfillListener {
		void onLayoutLoaded();

		void onLookupBackfilled(LookupComponent component, LookupMultipleComponent multipleComponent);
	}

	/**
	 * Index i of the flow layout, the URL list and the buffer are treated as the same photo, so
	 * the three must keep the same order.
	 */
	class PhotoDeleteListener implements View.OnClickListener {

		private FlowLayout flowLayout;
		private String fieldName;
		private ArrayList<String> photoList;
		private StringBuffer photoBuffer;
		private LinearLayout photoShowLayout;
		private ImageView photoAddImg;

		PhotoDeleteListener(FlowLayout flowLayout, LinearLayout photoShowLayout, ImageView photoAddImg, String fieldName) {
			this.flowLayout = flowLayout;
			this.fieldName = fieldName;
			photoList = new ArrayList<String>();
			photoBuffer = new StringBuffer();
			this.photoShowLayout = photoShowLayout;
			this.photoAddImg = photoAddImg;
		}

		@Override
		public void onClick(View v) {
			// The delete button sits two levels inside the photo view, so its grandparent is the
			// flow layout child.
			View view = (View) v.getParent().getParent();
			int index = flowLayout.indexOfChild(view);
			flowLayout.removeViewAt(index);
			photoList = pictureFileNames.get(fieldName);
			if (photoList != null && photoList.size() > index) {
				photoList.remove(index);
			}

			// Shows the add image again after a delete.
			if (!photoAddImg.isShown()) {//删除图片后恢复添加按钮
				photoAddImg.setVisibility(View.VISIBLE);
			}

			pictureFileNames.put(fieldName, photoList);
			photoBuffer = pictureBuffers.get(fieldName);
			// The URL list was trimmed above; this trims the buffer and the component value at the
			// same index.
			removePhotoAt(index, photoBuffer, fieldName);
		}
	}

	/**
	 * Opens the image viewer at the last buffer URL ending with this photo's file name, taken
	 * after the last "/", or at 0 when none match.
	 */
	class PhotoClickListener implements View.OnClickListener {

		private String url;
		private String fieldName;

		PhotoClickListener(String url, String fieldName) {
			this.url = url;
			this.fieldName = fieldName;
		}

		@Override
		public void onClick(View v) {
			int index = 0;
			String picName = url.substring(url.lastIndexOf("/") + 1);
			String[] imgUrls = pictureBuffers.get(fieldName).toString().split(FileDownloader.SEPARATOR_REGEX);
			for (int i = 0; i < imgUrls.length; i++) {
				if (imgUrls[i].endsWith(picName)) {
					index = i;
				}
			}
			Intent intent = new Intent(CustomizableLayoutActivity.this, EventBigImgsActivity.class);
			intent.putExtra("position", index);
			intent.putExtra("photoUrls", imgUrls);
			startActivity(intent);
		}
	}

	/**
	 * 只读页面加载完成的回调
	 */
	public interface LayoutLoadListener {
		void onLayoutLoaded(CustomizableLayoutJsonEntity layoutJsonEntity);
	}

	/**
	 * 只读页面中对字段视图的额外处理
	 */
	public interface FieldViewBinder {
		void bindFieldView(Context context, LinearLayout view, CustomizableLayoutField field,
				Map<String, String> data);
	}

	/**
	 * 错误信息回调
	 */
	public interface ErrorMessageCallback {
		void onError(String errorMessage);
	}

	/**
	 * Both flags set shows a chooser, only one flag opens that source directly, and neither flag
	 * does nothing.
	 */
	class PhotoAddListener implements View.OnClickListener {

		private String fieldName;
		private String lookupEntity;
		private boolean allowUpload;
		private boolean allowPhotograph;

		public PhotoAddListener(String fieldName, String lookupEntity, boolean allowPhotograph, boolean allowUpload) {
			this.fieldName = fieldName;
			this.lookupEntity = lookupEntity;
			this.allowUpload = allowUpload;
			this.allowPhotograph = allowPhotograph;
		}

		@Override
		public void onClick(View v) {
			if (allowPhotograph && allowUpload) {
				showPhotoSourceDialog(v, fieldName);
			}
			if (!allowPhotograph && allowUpload) {
				openGalleryPicker(fieldName);
			}
			if (allowPhotograph && !allowUpload) {
				openCamera(fieldName);
			}
		}

	}

	/**
	 * A tap opens the file picker for this field.
	 */
	class AttachmentAddListener implements View.OnClickListener {

		private String fieldName;

		public AttachmentAddListener(String fieldName, String lookupEntity) {
			this.fieldName = fieldName;
		}

		@Override
		public void onClick(View v) {
			openAttachmentFiles(fieldName);
		}
	}

	/**
	 * Turns a tap on a lookup box into opening a lookup screen. It waits 200 ms after the finger
	 * goes down and opens only if the finger barely moved. Returning false lets the box still
	 * receive touch events.
	 */
	class LookupTouchListener implements View.OnTouchListener {
		private float downX;
		private float downY;
		private float moveX;
		private float moveY;
		/**
		 * Set back to true on every press and cleared once the screen opens.
		 */
		private boolean pressed = true;
		private String fieldName;
		private String lookupEntity;
		private String lookupShowFields;
		private LookupComponent lookupComponent;
		private LookupMultipleComponent lookupMultipleComponent;
		private HashMap<String, String> fieldMapping;
		private String entityName;
		private boolean isMultiple;

		public LookupTouchListener(LookupComponent lookupComponent, LookupMultipleComponent lookupMultipleComponent, String fieldName,
				String lookupEntity, String lookupShowFields, Map<String, String> map, boolean isMultiple) {
			this.fieldName = fieldName;
			this.lookupEntity = lookupEntity;
			this.lookupShowFields = lookupShowFields;
			this.lookupComponent = lookupComponent;
			this.lookupMultipleComponent = lookupMultipleComponent;
			// Works on its own copy of the mapping.
			this.fieldMapping = new HashMap<String, String>();
			if (map != null) {
				this.fieldMapping.putAll(map);
			}
			if (!isMultiple) {
				this.entityName = lookupComponent.getEntityName();
			} else {
				this.entityName = lookupMultipleComponent.getEntityName();
			}
			this.isMultiple = isMultiple;

		}

		@Override
		public boolean onTouch(final View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				moveX = 0.0F;
				moveY = 0.0F;
				pressed = true;
				// The check is delayed 200 ms so that move events can arrive first.
				uiHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Runs on the main thread through uiHandler; the lock is on this activity.
						synchronized (CustomizableLayoutActivity.this) {
							//没有明显移动时视为点击
							if ((pressed && Math.abs(downX - moveX) < 5.0F && Math.abs(downY - moveY) < 5.0F)
									|| (moveX == 0.0F && moveY == 0.0F)) {
								// Opens when the last move stayed within 5 px of the press point,
								// or when no move arrived and both stay 0. Pressing at (100,50)
								// and moving to (103,52) opens; moving to (120,50) does not.
								pressed = false;
								Intent intent;
								if (!isMultiple) {
									// Subject and Area use the multi-level lookup screen;
									// multi-select fields use the reference list.
									if (!"Subject".equals(lookupEntity)
											&& !"Area".equals(lookupEntity)) {
										intent = new Intent(v.getContext(),
												LookupEntityListActivity.class);
									} else {
										intent = new Intent(v.getContext(),
												MultiLinkageLookupActivity.class);
									}
								} else {
									intent = new Intent(v.getContext(),
											MultipleReferenceListActiviry.class);
								}

								intent.putExtra("createNameMap", createNameMap);
								intent.putExtra("field", fieldName);
								intent.putExtra("lookupEntity", lookupEntity);
								intent.putExtra("lookupShowFields", lookupShowFields);
								intent.putExtra("fieldMapping", fieldMapping);
								intent.putExtra("EntityName", entityName);
								if ("e__dj".equals(entityName)
										&& "c__chanpindalei".equals(fieldName)) {
									//选择产品大类前需要先选择售卡信息
									for (MobileBaseLayoutComponent component : components) {
										// Picking c__chanpindalei on e__dj needs the c__xunbaoka
										// lookup's ID, which is passed as xbkId. Without it a
										// toast is shown and nothing opens.
										if (component instanceof LookupComponent
												&& "c__xunbaoka".equals(component.getFieldName())) {
											String xbkId = ((LookupComponent) component).getIdValue();
											if (xbkId != null && !"".equals(xbkId)) {
												intent.putExtra("xbkId", xbkId);
												continue;
											}
											ToastUtils.show(v.getContext(),
													"请先选择售卡信息！");
											// Returns before starting any screen.
											return;
										}
									}
								}
								if (!isMultiple) {
									intent.putExtra("relationField", lookupComponent.getRelationField());
									intent.putExtra("relationFieldShowValue", lookupComponent.getRelationFieldShow());

									// Single lookups use request code 2000 and multi-select
									// lookups use 2030.
									startActivityForResult(intent, 2000);

								} else {
									intent.putExtra("relationField", lookupMultipleComponent.getRelationField());
									intent.putExtra("relationFieldShowValue", lookupMultipleComponent.getRelationFieldShow());

									startActivityForResult(intent, 2030);
								}

							}
						}

					}
				}, 200L);
				break;
			case MotionEvent.ACTION_MOVE:
				// Stores the latest position, compared with the press point when the delayed check
				// runs.
				moveX = event.getX();
				moveY = event.getY();
				break;
			default:
				break;
			}
			return false;
		}
	}

}
