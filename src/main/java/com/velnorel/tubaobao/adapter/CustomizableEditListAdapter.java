/*
 * Builds an editable list of detail rows directly inside a LinearLayout. Each data row gets one
 * block of form components, generated from a layout of sections and cells that are matched to
 * field definitions. Every row view gets a fresh id from IdGenerator, and that id (layoutId) is
 * the key into the per-row component maps, the intent extras and the callbacks. Pickers started
 * for a lookup, photo list, camera or attachment record the current row and field first, so
 * onActivityResult and the upload callbacks can route the result back. Lookup choices trigger
 * server cascade requests, and number fields trigger compute requests. collectFormData reads the
 * rows back into maps, and validateRequired is meant to run first; location state is static,
 * shared by all instances and written by updateLocationResult.
 */
package com.velnorel.tubaobao.adapter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.popup.menu.listener.OperItemClickListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.CustomizableLayoutActivity;
import com.velnorel.tubaobao.activity.common.LocalFilesActivity;
import com.velnorel.tubaobao.activity.crm.event.EventBigImgsActivity;
import com.velnorel.tubaobao.activity.crm.event.EventImgFileListActivity;
import com.velnorel.tubaobao.activity.crm.lookup.LookupEntityListActivity;
import com.velnorel.tubaobao.activity.crm.lookup.MultiLinkageLookupActivity;
import com.velnorel.tubaobao.activity.customizable.ActionCallback;
import com.velnorel.tubaobao.layout.components.customizable.AttachmentComponent;
import com.velnorel.tubaobao.layout.components.customizable.BooleanComponent;
import com.velnorel.tubaobao.layout.components.customizable.Cell;
import com.velnorel.tubaobao.layout.components.customizable.CustomizableLayout;
import com.velnorel.tubaobao.layout.components.customizable.CustomizableLayoutSection;
import com.velnorel.tubaobao.layout.components.customizable.DatePickerComponent;
import com.velnorel.tubaobao.layout.components.customizable.LocationComponent;
import com.velnorel.tubaobao.layout.components.customizable.LookupComponent;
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
import com.velnorel.tubaobao.model.PickListEntry;
import com.velnorel.tubaobao.model.crm.lookup.CascadeItem;
import com.velnorel.tubaobao.model.crm.lookup.CascadeResultItem;
import com.velnorel.tubaobao.model.crm.lookup.LookupCascade;
import com.velnorel.tubaobao.utils.ActivityTransitionUtils;
import com.velnorel.tubaobao.utils.DateFormatUtil;
import com.velnorel.tubaobao.utils.DialogUtils;
import com.velnorel.tubaobao.utils.loader.DownloadFailureListener;
import com.velnorel.tubaobao.utils.loader.DownloadProgressListener;
import com.velnorel.tubaobao.utils.loader.FileDownloader;
import com.velnorel.tubaobao.utils.loader.TransferSuccessListener;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.ImageUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.LocationListenerImpl;
import com.velnorel.tubaobao.utils.LogUtils;
import com.velnorel.tubaobao.utils.StringUtils;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;
import com.velnorel.tubaobao.utils.id.IdGenerator;
import com.velnorel.tubaobao.widget.FlowLayout;
import com.velnorel.tubaobao.widget.multimedia.PhotoView;
import com.velnorel.tubaobao.widget.popup.PopupMenuHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * Extends nothing: row views are created by createRowView and added to the container by
 * initComponents, addRow and appendDetailData, rather than supplied to a list view on demand.
 */
public class CustomizableEditListAdapter {
	private Context context;
	private LayoutInflater inflater;

	private String entityName;

	/**
	 * Field definitions that cells are matched to, case-insensitively, by entity and field name; a
	 * cell with no matching definition gets no component.
	 */
	private List<CustomizableLayoutField> fields;
	/**
	 * Key in each row map holding the row's server id; getRowId and the attachment filling in
	 * createRowView read it.
	 */
	private String idFieldName;
	/**
	 * One map per row, keyed by field name; createRowView also reads "<field>-value" for ids and
	 * option values and "<field>-dValue" for display text.
	 */
	private List<Map<String, String>> dataList;
	/**
	 * Holds one child per row in dataList order; removeRow removes the same index from both, so
	 * that order must stay matched.
	 */
	private LinearLayout container;
	private CustomizableLayout layout;
	/**
	 * Created on the thread that builds the adapter; the lookup touch listener posts its delayed
	 * launch here.
	 */
	private Handler handler;
	/**
	 * Compared against "READONLYPAGE", "NEWPAGE" and "EDITPAGE" to decide read-only state, hints,
	 * visibility and how row values are read.
	 */
	private String pageMode;

	/**
	 * Set by setCategoryContext; certain lookups refuse to open while it is empty.
	 */
	private String categoryValue = "";
	private String parentValue = "";
	/**
	 * Keyed by layoutId in insertion order, so validateRequired and collectFormData visit rows in
	 * the order they were created; each list holds every component of the row, including ones
	 * hidden by permissions.
	 */
	private LinkedHashMap<Integer, List<MobileBaseLayoutComponent>> sectionComponents = new LinkedHashMap<Integer, List<MobileBaseLayoutComponent>>();
	/**
	 * Per-row maps by field name, used to route picker results and upload callbacks back to the
	 * exact component.
	 */
	private Map<Integer, Map<String, LookupComponent>> lookupComponents = new HashMap<Integer, Map<String, LookupComponent>>();
	private Map<Integer, Map<String, PictureComponent>> pictureComponents = new HashMap<Integer, Map<String, PictureComponent>>();
	private Map<Integer, Map<String, AttachmentComponent>> attachmentComponents = new HashMap<Integer, Map<String, AttachmentComponent>>();
	/**
	 * Per row and field, the picture value string in which every item ends with
	 * FileDownloader.ITEM_SEPARATOR; photoLists holds the matching list of entries in the same
	 * order.
	 */
	private Map<Integer, Map<String, StringBuffer>> photoBuffers = new HashMap<Integer, Map<String, StringBuffer>>();
	private Map<Integer, Map<String, ArrayList<String>>> photoLists = new HashMap<Integer, Map<String, ArrayList<String>>>();

	/** 当前的图片控件 */
	private PictureComponent currentPicture;
	/** 当前的附件控件 */
	private AttachmentComponent currentAttachment;

	/** 当前上下文的布局ID和字段名称 */
	private String currentFieldName;
	/**
	 * Set with currentFieldName (and currentPicture or currentAttachment) just before a picker
	 * starts; onActivityResult, upload callbacks and addPhotoView read them, so only the most
	 * recent pick is tracked.
	 */
	private Integer currentLayoutId;

	/** 获取capture的图片 */
	private Uri captureUri;

	/** 图片上传方式菜单项 */
	private ArrayList<String> uploadMenuItems;

	// 定位监听器
	private LocationListenerImpl locationListener = new LocationListenerImpl("detailAdapter");
	/**
	 * Replaced on every startLocation call, which stops the previous client first.
	 */
	private LocationClient locationClient;
	/**
	 * Auto-locating components in every adapter instance; updateLocationResult writes each address
	 * to all of them. clearSections does not empty it.
	 */
	private static List<LocationComponent> locationComponents = new ArrayList<LocationComponent>();
	private static String lastAddress;
	private static String lastCoordinates;
	/**
	 * When true, updateLocationResult writes nothing to the components; each startLocation call in
	 * this class passes false.
	 */
	private static boolean autoLocation = false;
	/**
	 * Static, keyed by layoutId then field name; removeSection and clearSections remove entries,
	 * which also affects other instances.
	 */
	private static Map<Integer, Map<String, LocationComponent>> locationComponentMap = new HashMap<Integer, Map<String, LocationComponent>>();
	/**
	 * Edit text of the most recently bound editable location component.
	 */
	private static EditText locationEditText;
	private String locationEntity;
	/**
	 * Every generated layoutId is appended here in createSectionView; clearSections and
	 * removeSection leave it untouched.
	 */
	private ArrayList<Integer> sectionIds = new ArrayList<Integer>();

	/**
	 * -1 means no focused field; the focus listener sets the row index and field name, and
	 * createRowView requests focus again when that row is rebuilt.
	 */
	private int focusedRowIndex = -1;
	private String focusedFieldName = "";
	/**
	 * layoutId to server id, filled only for saved rows; collectFormData copies it into the row
	 * map as "id".
	 */
	private Map<Integer, String> rowIds = new HashMap<Integer, String>();
	/**
	 * Null until the first fillDefaultValues call computes it; while null, isValueChanged reports
	 * every value as changed.
	 */
	private HashMap<String, String> defaultValues = null;

	/**
	 * May be null; validateRequired calls it with the first component that fails.
	 */
	private CustomizableLayoutActivity.OnComponentFocusListener validationListener;

	public CustomizableEditListAdapter(Context context, String pageMode, String entityName, CustomizableLayoutJsonEntity entity,
			LinearLayout container, CustomizableLayoutActivity.OnComponentFocusListener validationListener) {
		// Uses the entity's own data list as the row source.
		this(context, pageMode, entityName, entity.getDataList(), entity, container, validationListener);
	}

	/**
	 * 创建自定义布局的编辑列表适配器。
	 * 
	 * @param context
	 *            上下文
	 * @param pageMode
	 *            页面模式
	 * @param entityName
	 *            实体名称
	 * @param dataList
	 *            数据列表
	 * @param entity
	 *            布局及字段定义
	 * @param container
	 *            列表容器
	 * @param validationListener
	 *            必填校验失败时的回调
	 */
	public CustomizableEditListAdapter(Context context, String pageMode, String entityName, List<Map<String, String>> dataList, CustomizableLayoutJsonEntity entity,
			LinearLayout container, CustomizableLayoutActivity.OnComponentFocusListener validationListener) {
		this.context = context;
		this.pageMode = pageMode;
		inflater = LayoutInflater.from(context);
		this.entityName = entityName;
		// Bound to the constructing thread's looper, which must exist there.
		this.handler = new Handler();

		this.layout = entity.getLayout();
		this.fields = entity.getFields();
		this.idFieldName = entity.getIdFieldName();

		// 数据源
		this.dataList = dataList;

		this.container = container;
		this.validationListener = validationListener;
		// Rows are built immediately, so the container and the entity's layout must be ready when
		// the adapter is constructed.
		initComponents();
	}

	/**
	 * Builds one row view per data row, then assigns the lookup callback. Rows built in the first
	 * pass therefore skip onLookupsRefresh in createRowView. After refreshData the callback
	 * already exists, so rebuilt rows run it.
	 */
	public void initComponents() {
		// With no usable layout, hasSections shows a toast, no rows are built and lookupCallback
		// stays null, so lookup selections then trigger no cascade.
		if (hasSections()) {
			// getRowCount dereferences dataList, so the null check must come first.
			if (dataList != null && getRowCount() > 0) {
				for (int i = 0; i < getRowCount(); i++) {
					container.addView(this.createRowView(i));
				}
			}
			lookupCallback = new LookupCallback() {
				@Override
				public void onLookupsRefresh(Integer layoutId) {
					// For each lookup in the row that already has an id, asks the server which
					// other lookups depend on it and fills or filters them; that is one request
					// per lookup.
					for (MobileBaseLayoutComponent component : sectionComponents.get(layoutId)) {
						if (component instanceof LookupComponent) {
							LookupComponent lookupComponent = (LookupComponent) component;
							if (!TextUtils.isEmpty(lookupComponent.getIdValue())) {
								applyCascade(layoutId, lookupComponent.getIdValue(), lookupComponent.getFieldName(), lookupComponent);
							}
						}
					}
				}

				@Override
				public void onLookupSelected(LookupComponent component, Integer layoutId) {
					// fetchCascade first clears the lookups chained below this field, then,
					// because fetchAssociated is true, calls applyCascade with the new id.
					fetchCascade(layoutId, component.getIdValue(), component.getFieldName(), true, component);

				}
			};
		}
	}

	/**
	 * False when the layout is null, has no sections, or has exactly one section with no rows;
	 * each false result also shows a toast. Two sections whose rows are both empty still count as
	 * true.
	 */
	private boolean hasSections() {
		boolean check = false;
		if ((null == layout || null == layout.getSections() || layout.getSections().size() == 0)
				|| (layout.getSections().size() == 1 && layout.getSections().get(0).getRows().size() == 0)) {
			check = false;
			ToastUtils.showToast(context, "明细尚未设置布局");
		} else {
			check = true;
		}
		return check;
	}

	/**
	 * 刷新编辑列表的数据源。
	 * 
	 * @param dataList
	 *            编辑列表的数据源
	 */
	public void refreshData(List<Map<String, String>> dataList) {
		// 数据源
		this.dataList = dataList;
		// Views and component maps are cleared before the rebuild, so keys of the old rows stay
		// out of collectFormData; the rebuilt rows get new layoutIds.
		container.removeAllViews();
		clearSections();
		initComponents();
	}

	/**
	 * @return 列表行数
	 */
	public int getRowCount() {
		// Throws when dataList is null.
		return dataList.size();
	}

	/**
	 * @param rowIndex
	 *            表格的行索引
	 * @return 行的唯一标识
	 */
	public String getRowId(int rowIndex) {
		// Null when the row map has no entry under idFieldName, which createRowView treats as a
		// new row.
		return dataList.get(rowIndex).get(idFieldName);
	}

	/**
	 * Returns one row view: a header (order number and remove button, found by id in
	 * createRowView) followed by one layout per section.
	 */
	private ViewGroup createSectionView() {
		LinearLayout row = new LinearLayout(context);
		// The same id serves as view id, key of every per-row map and the "editLayoutId" extra,
		// which links all of them together.
		Integer layoutId = IdGenerator.nextId();
		row.setId(layoutId);
		row.setOrientation(LinearLayout.VERTICAL);
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
		row.setLayoutParams(params);
		// Inflated with a null parent, so the header's own root layout params are not applied.
		row.addView(inflater.inflate(R.layout.customizable_edit_list_section_header, null));

		LinearLayout rowContainer = new LinearLayout(context);
		rowContainer.setOrientation(LinearLayout.VERTICAL);
		rowContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// Recorded before the sections are built, which registers this id in sectionComponents
		// through addCellComponent.
		sectionIds.add(layoutId);

		// isEdit false, so components start editable and only the page mode or cell permissions
		// make them read-only.
		List<LinearLayout> sections = createSectionLayouts(layoutId, false, true, true);
		for (int i = 0, len = sections.size(); i < len; i++) {
			rowContainer.addView(sections.get(i));
		}

		row.addView(rowContainer);
		return row;
	}

	/**
	 * 为布局中的每个部分创建一个布局。
	 * 
	 * @param layoutId
	 *            所在行的布局ID
	 * @param isEdit
	 *            控件默认是否只读
	 * @param isInSubLayout
	 * @param excludeDefault
	 * @return 各部分的布局
	 */
	private List<LinearLayout> createSectionLayouts(Integer layoutId, Boolean isEdit, Boolean isInSubLayout, boolean excludeDefault) {

		// One layout per section, in the order layout.getSections() returns them.
		List<LinearLayout> sectionLayouts = new ArrayList<LinearLayout>();

		List<CustomizableLayoutSection> sections = layout.getSections();
		for (int i = 0; i < sections.size(); i++) {
			// The local variable shadows the layout field inside this loop.
			LinearLayout layout = createSectionLayout(layoutId, sections.get(i), fields, isEdit, isInSubLayout, excludeDefault);
			sectionLayouts.add(layout);
		}
		return sectionLayouts;
	}

	/**
	 * 创建规定部分的自定义布局
	 * 
	 * @param layoutId
	 *            所在行的布局ID
	 * @param section
	 * @param fields
	 * 
	 * @return LinearLayout
	 */
	private LinearLayout createSectionLayout(Integer layoutId, CustomizableLayoutSection section, List<CustomizableLayoutField> fields,
			Boolean isEdit, Boolean isInSubLayout, boolean excludeDefault) {
		LinearLayout sectionLayout = new LinearLayout(context);
		sectionLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, 0, 0);
		sectionLayout.setPadding(0, 0, 0, 0);
		sectionLayout.setLayoutParams(params);

		// Cells that have no field definition are skipped here, so they produce neither a
		// component nor a divider.
		List<Cell> cells = section.obtainCells();
		for (int i = 0; i < cells.size(); i++) {
			Cell cell = cells.get(i);
			CustomizableLayoutField field = findFieldForCell(fields, cell);
			if (field != null) {
				// A divider follows each cell that returns true; a field type with no matching
				// component also returns true, which adds a divider alone.
				boolean hasComponent = addCellComponent(layoutId, sectionLayout, fields, cell, isEdit, isInSubLayout);
				if (hasComponent) {
					this.addDivider(sectionLayout);
				}
			}
		}
		return sectionLayout;
	}

	private void addDivider(LinearLayout sectionLayout) {
		TextView divider = new TextView(context);
		// MATCH_PARENT wide and 1 pixel high.
		LinearLayout.LayoutParams dParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
		divider.setLayoutParams(dParams);
		divider.setBackgroundColor(0xffdedede);
		sectionLayout.addView(divider);
	}

	/**
	 * Linear scan returning the first definition whose entity and field name both match, ignoring
	 * case; null when none matches.
	 */
	private CustomizableLayoutField findFieldForCell(List<CustomizableLayoutField> fields, Cell cell) {
		CustomizableLayoutField field = null;
		Iterator<CustomizableLayoutField> fieldIterator = fields.iterator();
		while (fieldIterator.hasNext()) {
			field = fieldIterator.next();
			if (field.getEntityName().equalsIgnoreCase(cell.getEntity()) && field.getFieldName().equalsIgnoreCase(cell.getName())) {
				return field;
			}
		}
		return null;
	}

	/**
	 * Same matching as findFieldForCell, but with explicit names; getComputeFieldNames uses it to
	 * find compute flags.
	 */
	private CustomizableLayoutField findFieldByName(List<CustomizableLayoutField> fields, String entityName, String fieldName) {
		CustomizableLayoutField field = null;
		Iterator<CustomizableLayoutField> fieldIterator = fields.iterator();
		while (fieldIterator.hasNext()) {
			field = fieldIterator.next();
			if (field.getEntityName().equalsIgnoreCase(entityName) && field.getFieldName().equalsIgnoreCase(fieldName)) {
				return field;
			}
		}
		return null;
	}

	/**
	 * The first call computes the defaults of every cell and caches them; later calls only copy
	 * cached values. Example: a picklist cell "status" whose default entry has value 2 caches
	 * {"status-value":"2"}, and each later new row gets row.put("status-value","2").
	 */
	private void fillDefaultValues(Map<String, String> row) {
		if (defaultValues != null) {
			Iterator<CustomizableLayoutSection> sectionIterator = layout.getSections().iterator();
			while (sectionIterator.hasNext()) {
				CustomizableLayoutSection section = sectionIterator.next();
				List<Cell> cells = section.obtainCells();
				for (int i = 0; i < cells.size(); i++) {
					Cell cell = cells.get(i);
					// A plain-name default takes precedence over a "-value" default for the same
					// cell.
					if (defaultValues.containsKey(cell.getName())) {
						row.put(cell.getName(), defaultValues.get(cell.getName()));
					} else if (defaultValues.containsKey(cell.getName() + "-value")) {
						row.put(cell.getName() + "-value", defaultValues.get(cell.getName() + "-value"));
					}
				}
			}
		} else {
			// The cache is created empty before filling so fillDefaultValue can add to it; if no
			// cell has a default it stays empty but non-null, and isValueChanged then compares
			// values instead of reporting every value as changed.
			defaultValues = new HashMap<String, String>();
			Iterator<CustomizableLayoutSection> sectionIterator = layout.getSections().iterator();
			while (sectionIterator.hasNext()) {
				CustomizableLayoutSection section = sectionIterator.next();
				List<Cell> cells = section.obtainCells();
				for (int i = 0; i < cells.size(); i++) {
					Cell cell = cells.get(i);
					fillDefaultValue(cell, row);
				}
			}
		}
	}

	/**
	 * Picklists try their field's default entry first and stop there; otherwise, and for every
	 * other type, the cell's own default value is used.
	 */
	private void fillDefaultValue(Cell cell, Map<String, String> row) {
		if ("picklist".equalsIgnoreCase(cell.getType())) {
			CustomizableLayoutField f = findFieldForCell(fields, cell);
			List<PickListEntry> entries = f.getListEntries();
			for (PickListEntry entry : entries) {
				// The first entry flagged default wins; it is stored under "<name>-value" because
				// picklist rows keep their value there.
				if (entry.isDefault()) {
					row.put(cell.getName() + "-value", String.valueOf(entry.getValue()));
					defaultValues.put(cell.getName() + "-value", String.valueOf(entry.getValue()));
					return;
				}
			}
		}

		String defaultValue = cell.getDefaultValue();
		// Empty values and the literal "undefined" mean no default, so nothing is written for the
		// cell.
		if (!StringUtils.isEmpty(defaultValue) && !"undefined".equals(defaultValue)) {
			// For date cells the length selects the precision: 1 year, 2 year-month, 3 date, 4
			// date-hour, 5 date-minute, 6 date-time.
			if (cell.getType().equalsIgnoreCase("date") || cell.getType().equalsIgnoreCase("datetime")) {
				// "$NOW$" becomes the current time at that precision; with a length outside 1 to 6
				// the text "$NOW$" is kept as it is.
				if (defaultValue.equalsIgnoreCase("$NOW$")) {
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
				} else {
					// A fixed date is cut to the prefix for its precision (4, 7, 10, 13, 16 or 19
					// characters); for example, length 3 cuts a 19-character default to its first
					// 10 characters.
					if (cell.getLength() == 1) {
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
					} else if (cell.getLength() == 6) {
						if (defaultValue.length() > 19) {
							defaultValue = defaultValue.substring(0, 19);
						}
					}
				}
			}
			// Non-picklist defaults are stored under the plain field name, both in the row and in
			// the cache.
			row.put(cell.getName(), defaultValue);
			defaultValues.put(cell.getName(), defaultValue);
		}
	}

	/**
	 * 为单元格创建控件并加入部分布局。
	 * 
	 * @param layoutId
	 *            所在行的布局ID
	 * @param sectionLayout
	 * @param fields
	 * @param cell
	 * @param isEdit
	 *            控件默认是否只读
	 * @param isInSubLayout
	 * @return 是否需要在其后添加分隔线
	 */
	private boolean addCellComponent(Integer layoutId, LinearLayout sectionLayout, List<CustomizableLayoutField> fields, Cell cell, Boolean isEdit,
			Boolean isInSubLayout) {
		// Never null here, because createSectionLayout only calls this method for cells whose
		// field was found.
		CustomizableLayoutField field = findFieldForCell(fields, cell);
		MobileBaseLayoutComponent cellComponent = null;

		String name = field.getFieldName();
		String componentType = field.getFieldType();
		String displayLable = field.getDisplayLabel();

		// Any non-blank req marks the field as required.
		boolean isRequired = cell.getReq() == null || "".equals(cell.getReq().trim()) ? false : true;
		// Starts from the caller's isEdit; the page-mode checks below can only raise it to
		// read-only.
		boolean isReadOnly = isEdit;

		// Read-only page: everything read-only. New page: read-only when the cell cannot be
		// created or is computed. Edit page: read-only when the cell cannot be updated or is
		// computed.
		if ("READONLYPAGE".equals(pageMode)) {
			isReadOnly = true;
		} else if ("NEWPAGE".equals(pageMode)) {
			if (!cell.isCanCreate() || cell.isCompute()) {
				isReadOnly = true;
			}
		} else if ("EDITPAGE".equals(pageMode)) {
			if (!cell.isCanUpdate() || cell.isCompute()) {
				isReadOnly = true;
			}
		}

		// Types are matched ignoring case; a type not listed here creates no component.
		if ("Text".equalsIgnoreCase(componentType)) {
			cellComponent = new TextComponent(context, entityName, name, displayLable, isReadOnly, isRequired, cell.getDefaultValue());
		} else if ("phone".equalsIgnoreCase(componentType) || "qq".equalsIgnoreCase(componentType)
				|| "weibo".equalsIgnoreCase(componentType) || "wechat".equalsIgnoreCase(componentType)
				|| "url".equalsIgnoreCase(componentType) || "email".equalsIgnoreCase(componentType)) {
			cellComponent = new TextComponent(context, entityName, name, displayLable, isReadOnly, isRequired, cell.getDefaultValue());
		} else if ("TextArea".equalsIgnoreCase(componentType)) {
			// A TextArea with zero or negative rows gets 3 rows.
			int rows = cell.getRows() > 0 ? cell.getRows() : 3;
			cellComponent = new TextAreaComponent(context, entityName, name, displayLable, rows, isReadOnly, isRequired, cell.getDefaultValue());
		} else if ("Number".equalsIgnoreCase(componentType)) {
			cellComponent = new NumberComponent(context, entityName, name, displayLable, isReadOnly, isRequired, cell.getDefaultValue());
			// Only editable Number, percent and Money fields report changes, which runs the server
			// compute for the row keyed by layoutId.
			if (!isReadOnly) {
				cellComponent.setDataChangedListener(layoutId, createComputeListener());
			}
		} else if ("percent".equalsIgnoreCase(componentType)) {
			cellComponent = new NumberComponent(context, entityName, name, displayLable, isReadOnly, isRequired, cell.getDefaultValue());
			if (!isReadOnly) {
				cellComponent.setDataChangedListener(layoutId, createComputeListener());
			}
		} else if ("Money".equalsIgnoreCase(componentType)) {
			cellComponent = new MoneyComponent(context, entityName, name, displayLable, isReadOnly, isRequired, cell.getDefaultValue());
			if (!isReadOnly) {
				cellComponent.setDataChangedListener(layoutId, createComputeListener());
			}
		} else if ("Multi".equalsIgnoreCase(componentType)) {
			List<Option> optionItems = field.getOptionItems();
			cellComponent = new MultiOptionComponent(context, entityName, name, displayLable, optionItems, isReadOnly, isRequired, cell.getDefaultValue());
		} else if ("PickList".equalsIgnoreCase(componentType)) {
			List<PickListEntry> entries = field.getListEntries();
			cellComponent = new PickListComponent(context, entityName, name, displayLable, entries, isReadOnly, isRequired, cell.getDefaultValue());
		} else if ("DatePicker".equalsIgnoreCase(componentType)) {
			String dateType = field.getDateType();
			cellComponent = new DatePickerComponent(context, entityName, name, displayLable, cell.getLength(), dateType, isReadOnly, isRequired,
					cell.getDefaultValue(), pageMode);
		} else if ("Bool".equalsIgnoreCase(componentType) || "Boolean".equalsIgnoreCase(componentType)) {
			cellComponent = new BooleanComponent(context, entityName, name, displayLable, isReadOnly, isRequired, cell.getDefaultValue());
		} else if ("Lookup".equalsIgnoreCase(componentType)) {
			String lookupEntity = field.getLookupEntity();
			String _lookupShowFields = field.getLookupShowFields();
			cellComponent = new LookupComponent(context, entityName, name, displayLable, lookupEntity, _lookupShowFields, isReadOnly, isRequired,cell.getDefaultValue());
		} else if ("Picture".equalsIgnoreCase(componentType)) {
			// Picture, Location and attachment components take the cell's entity, not the
			// adapter's entityName.
			cellComponent = new PictureComponent(context, cell.getEntity(), name, displayLable, cell.getPictures(), cell.isAllowPhotograph(),
					cell.isAllowUpload(), isReadOnly, isRequired, null, cell.getDefaultValue());
		} else if ("Location".equalsIgnoreCase(componentType)) {
			cellComponent = new LocationComponent(context, cell.getEntity(), name, displayLable, cell.isAutoLocation(), isReadOnly, isRequired,
					cell.getDefaultValue());
		} else if ("attachment".equalsIgnoreCase(componentType)) {
			cellComponent = new AttachmentComponent(context, cell.getEntity(), name, displayLable, cell.isAllowPhotograph(), isReadOnly, isRequired,
					null, cell.getDefaultValue());
		}

		if (cellComponent != null) {
			// Every component starts empty; createRowView fills the real values after the whole
			// row exists.
			cellComponent.setValue("");
			// Computed fields, and read-only fields on new or edit pages, show a hint instead of a
			// value.
			if (cell.isCompute()) {
				cellComponent.setHint("保存后自动生成");
			} else {
				if (isReadOnly && ("NEWPAGE".equals(pageMode) || "EDITPAGE".equals(pageMode))) {
					cellComponent.setHint("保存后自动生成");
				}
			}

			// Registration happens before the visibility check below, so hidden components are
			// still validated and collected.
			if (null == sectionComponents.get(layoutId)) {
				sectionComponents.put(layoutId, new ArrayList<MobileBaseLayoutComponent>());
			}
			sectionComponents.get(layoutId).add(cellComponent);

			if ("Lookup".equalsIgnoreCase(componentType)) {
				((LookupComponent) cellComponent).setIdValue("");
				if (null == lookupComponents.get(layoutId)) {
					lookupComponents.put(layoutId, new HashMap<String, LookupComponent>());
				}
				lookupComponents.get(layoutId).put(name, (LookupComponent) cellComponent);

				// Touching the lookup box opens the picker only for editable lookups, and the
				// field mapping is passed with the intent.
				bindLookupComponent(layoutId, (LookupComponent) cellComponent, field.getFieldMapping());
			} else if ("PickList".equalsIgnoreCase(componentType)) {
				// Only this entity and field pair reacts to picklist changes; the reaction depends
				// on the "c__pinmingxin" lookup in the same row.
				if ("e__xzqdddmx".equals(cell.getEntity()) && name.equals("c__fahuoleixing")) {
					final PickListComponent pickList = (PickListComponent) cellComponent;
					final ActionCallback callback = new ActionCallback() {
						@Override
						public void onAction(String parentED, String fieldName, String displayLabel, String fahuoValue, String fahuoText) {

							if (sectionComponents != null && sectionComponents.get(layoutId) != null) {
								for (MobileBaseLayoutComponent component : sectionComponents.get(layoutId)) {
									if ("e__xzqdddmx".equals(component.getEntityName())
											&& "c__pinmingxin".equals(component.getFieldName())) {
										String pinming = ((LookupComponent) component).getIdValue();
										if (StringUtils.isEmpty(pinming)) {
											// With the lookup still empty, any value other than
											// "-1" is rejected: a toast is shown and the picklist
											// goes back to its default; "-1" is accepted without a
											// lookup.
											if (!"-1".equals(fahuoValue)) {
												ToastUtils.showToast(context, "请先选择品名！");
												pickList.setDefaultValue();
											}
										} else {
											// With a lookup id present, the server computes a
											// price for the pair and writes it into the row's
											// "c__jiage" component.
											fetchComputedPrice(layoutId, pinming, fahuoValue);
										}
									}
								}
							}

						}

					};
					((PickListComponent) cellComponent).setLayoutComponentChangeListener(callback);
				}
			} else if ("Picture".equalsIgnoreCase(componentType)) {
				if (null == pictureComponents.get(layoutId)) {
					pictureComponents.put(layoutId, new HashMap<String, PictureComponent>());
				}
				pictureComponents.get(layoutId).put(name, (PictureComponent) cellComponent);
				// Both flags come from the cell and decide whether a tap shows a menu, the photo
				// list or the camera.
				bindPictureComponent(layoutId, (PictureComponent) cellComponent, cell.isAllowPhotograph(), cell.isAllowUpload());
			} else if ("Attachment".equalsIgnoreCase(componentType)) {
				if (null == attachmentComponents.get(layoutId)) {
					attachmentComponents.put(layoutId, new HashMap<String, AttachmentComponent>());
				}
				attachmentComponents.get(layoutId).put(name, (AttachmentComponent) cellComponent);
				bindAttachmentComponent(layoutId, (AttachmentComponent) cellComponent);
			} else if ("Location".equalsIgnoreCase(componentType)) {
				if (null == locationComponentMap.get(layoutId)) {
					locationComponentMap.put(layoutId, new HashMap<String, LocationComponent>());
				}
				locationComponentMap.get(layoutId).put(name, (LocationComponent) cellComponent);
				// Splitting an empty string gives a one-element array holding "", so the input
				// starts empty.
				String locationArray[] = "".split(FileDownloader.LOCATION_SPLIT_REGEX);
				((LocationComponent) cellComponent).setInputValue(locationArray[0]);
				// Passing true starts location right away for components that locate
				// automatically.
				bindLocationComponent(layoutId, (LocationComponent) cellComponent, cell.isAutoLocation(), true);
			}

			// 按照布局权限,决定是否显示
			if ("READONLYPAGE".equals(pageMode) && !cell.isReadable()) {
				return false;
			} else if ("NEWPAGE".equals(pageMode) && !cell.isCanCreate() && !cell.isReadable()) {
				return false;
			} else if ("EDITPAGE".equals(pageMode) && !cell.isCanUpdate() && !cell.isReadable()) {
				return false;
			}

			sectionLayout.addView(cellComponent.getView());
		}
		return true;
	}

	/**
	 * Posts the lookup id and the picklist value; on a valid response without an error, the
	 * "success" value is written into the "c__jiage" component of the same row. An invalid or
	 * error response changes nothing.
	 */
	private void fetchComputedPrice(final Integer layoutId, String pinming, String fahuoValue) {
		RequestParams params = new RequestParams();
		params.put("pinming", pinming);
		params.put("fahuoleixing", fahuoValue);
		HttpUtils.post("mobileApp/xzqdddCustomized", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				// The response is logged at error level whatever its content.
				LogUtils.logError("xzqdddCustomized", response);
				if (JsonUtil.isValidJson(response) && !JsonUtil.hasError(response)) {
					String jiage = JsonUtil.getValue(response, "success");
					if (sectionComponents != null && sectionComponents.get(layoutId) != null) {
						for (MobileBaseLayoutComponent component : sectionComponents.get(layoutId)) {
							if ("e__xzqdddmx".equals(component.getEntityName())
									&& "c__jiage".equals(component.getFieldName())) {
								component.setValue(jiage);
							}
						}
					}
				}
			}
		});

	}

	/**
	 * 为位置控件绑定定位操作。
	 * 
	 * @param layoutId
	 * @param locationComponent
	 * @param isAutoLocation
	 * @param firstAutoLocationed
	 *            是否立即开始自动定位
	 */
	private void bindLocationComponent(final Integer layoutId, final LocationComponent locationComponent, boolean isAutoLocation,
			boolean firstAutoLocationed) {
		// Read-only location components get no action at all.
		if (!locationComponent.getReadonly()) {
			final String fieldName = locationComponent.getFieldName();
			// Both fields are overwritten by each component bound, so they refer to the last
			// editable location component.
			locationEntity = locationComponent.getLocationEntity();
			locationEditText = locationComponent.getEditText();
			locationComponent.getInputSaveField();
			final ImageView locationUploadImg = locationComponent.getLocationUploadImg();
			// Automatic components join the static list, start locating now and cannot be typed
			// into; manual ones locate when their icon is tapped.
			if (isAutoLocation) {
				if (firstAutoLocationed) {
					locationComponents.add(locationComponent);
					// isAutoLocation is passed as false even here, so updateLocationResult still
					// writes the result into the components.
					startLocation(layoutId, false, fieldName);
				}

				locationEditText.setFocusable(false);
			} else {
				locationUploadImg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startLocation(layoutId, false, fieldName);
					}
				});
			}
		}
	}

	/**
	 * Each call stops the previous LocationClient and starts a new one. It scans every 500 ms and returns
	 * coordinates in bd09ll.
	 */
	public void startLocation(Integer layoutId, boolean isAutoLocation, String fieldName) {
		// Static, so this setting applies to every instance.
		autoLocation = isAutoLocation;
		// The listener is told which row and field the next result belongs to; a later call
		// retargets the shared listener.
		locationListener.setFieldName(fieldName);
		locationListener.setLayoutId(layoutId);
		// 定位
		if (locationClient != null) {
			locationClient.stop();
		}
		locationClient = new LocationClient(context.getApplicationContext());
		locationClient.registerLocationListener(locationListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setAddrType("all");
		option.setScanSpan(500);
		locationClient.setLocOption(option);
		locationClient.start();
		// requestLocation is called right after start to ask for a result at once.
		locationClient.requestLocation();
	}

	/**
	 * 将定位结果写入位置控件。
	 * 
	 * @param layoutId
	 * @param fieldName
	 * @param address
	 * @param latitude
	 * @param longitude
	 */
	public static void updateLocationResult(Integer layoutId, String fieldName, String address, String latitude, String longitude) {
		// The last address and coordinates are always recorded. The address is written only when
		// it is non-empty. A row no longer in locationComponentMap (removed or rebuilt since it was
		// located) is skipped.
		lastAddress = address;
		// For example, latitude "30.1" and longitude "120.2" give "30.1,120.2".
		lastCoordinates = latitude + "," + longitude;
		if (!autoLocation && address != null && !address.equals("")) {
			// Every component in the static list gets the address, whichever row or adapter it
			// belongs to.
			for (int i = 0; i < locationComponents.size(); i++) {
				locationComponents.get(i).getEditText().setText(address);
				locationComponents.get(i).getInputSaveField().setText(address);
			}
			if (!locationComponentMap.containsKey(layoutId)) {
				return;
			}
			// Assumes the row has a location component under fieldName.
			locationComponentMap.get(layoutId).get(fieldName).getEditText().setText(address);
			locationComponentMap.get(layoutId).get(fieldName).getInputSaveField().setText(address);

			// When both coordinates are present, the saved value becomes address +
			// LOCATION_SEPARATOR + coordinates; otherwise it is the address alone.
			if (latitude != "" && latitude != null && longitude != "" && longitude != null) {
				locationComponentMap.get(layoutId).get(fieldName).getInputSaveField()
						.setText(address + FileDownloader.LOCATION_SEPARATOR + lastCoordinates);
			}
		}

	}

	private void bindAttachmentComponent(Integer layoutId, final AttachmentComponent attachment) {
		// Only editable attachments get the add action, which opens the local file picker.
		if (!attachment.getReadonly()) {
			final String field = attachment.getFieldName();
			final String ent = attachment.getLookupEntity();
			attachment.getAttachmentAddImg().setOnClickListener(new AttachmentAddListener(layoutId, field, ent));
		}
	}

	/**
	 * 为图片控件绑定添加图片的操作。
	 * 
	 * @param picture
	 * @param isCameraAllowed
	 *            是否允许拍照
	 * @param isLocationAllowed
	 *            是否允许从本地选择图片上传
	 */
	private void bindPictureComponent(final Integer layoutId, final PictureComponent picture, boolean isCameraAllowed, boolean isLocationAllowed) {
		// Only editable pictures get the add action.
		if (!picture.getReadonly()) {
			final String field = picture.getFieldName();
			final String ent = picture.getLookupEntity();
			final ImageView addImg = picture.getPhotoAddImg();
			// Argument order matches the constructor: camera permission first, then upload
			// permission.
			addImg.setOnClickListener(new PhotoAddListener(layoutId, field, ent, isCameraAllowed, isLocationAllowed));
		}
	}

	/**
	 * Chooses the flow from the two flags: both give a menu, upload only opens the photo list,
	 * photograph only opens the camera, and neither does nothing.
	 */
	class PhotoAddListener implements View.OnClickListener {

		private String fieldName;
		private Integer layoutId;
		private boolean allowUpload;
		private boolean allowPhotograph;

		public PhotoAddListener(Integer layoutId, String fieldName, String entityName, boolean allowPhotograph, boolean allowUpload) {
			super();
			this.fieldName = fieldName;
			this.layoutId = layoutId;
			this.allowUpload = allowUpload;
			this.allowPhotograph = allowPhotograph;
		}

		@Override
		public void onClick(View v) {
			if (allowPhotograph && allowUpload) {
				showUploadMenu(v, fieldName, layoutId);
			}
			if (!allowPhotograph && allowUpload) {
				openPhotoList(fieldName, layoutId);
			}
			if (allowPhotograph && !allowUpload) {
				takePhoto(fieldName, layoutId);
			}

		}

	}

	/**
	 * Starts the local file picker for its row and field.
	 */
	class AttachmentAddListener implements View.OnClickListener {
		private String fieldName;
		private Integer layoutId;

		public AttachmentAddListener(Integer layoutId, String fieldName, String entityName) {
			super();
			this.fieldName = fieldName;
			this.layoutId = layoutId;
		}

		@Override
		public void onClick(View v) {
			pickLocalFile(fieldName, layoutId);
		}
	}

	/**
	 * 弹出选择本地图片或拍照的菜单。
	 * 
	 * @param view
	 * @param fieldName
	 * @param layoutId
	 */
	private void showUploadMenu(View view, final String fieldName, final Integer layoutId) {
		// The list is rebuilt on every call; the click handler maps the position back to its text
		// and compares it with the same string resources.
		uploadMenuItems = new ArrayList<String>();

		uploadMenuItems.add(this.context.getString(R.string.event_activity_upload_localpic));
		uploadMenuItems.add(this.context.getString(R.string.event_activity_upload_take_pic));
		PopupMenuHelper.show(view.getContext(), view, uploadMenuItems, null, new OperItemClickListener() {

			@Override
			public void onOperItemClick(AdapterView<?> parent, View view, int position, long id) {
				String value = uploadMenuItems.get(position);
				if (value.equals(CustomizableEditListAdapter.this.context.getString(R.string.event_activity_upload_localpic))) {

					openPhotoList(fieldName, layoutId);
				} else if (value.equals(CustomizableEditListAdapter.this.context.getString(R.string.event_activity_upload_take_pic))) {
					takePhoto(fieldName, layoutId);
				}
			}
		});

	}

	/**
	 * Records the attachment, row and field before starting; the picker's result comes back with
	 * result code 1004.
	 */
	private void pickLocalFile(String fieldName, Integer layoutId) {
		currentAttachment = attachmentComponents.get(layoutId).get(fieldName);
		currentFieldName = fieldName;
		currentLayoutId = layoutId;
		Intent intent = new Intent(context, LocalFilesActivity.class);
		intent.putExtra("attachParam", "eventAttach");
		((Activity) context).startActivityForResult(intent, 7001);
		ActivityTransitionUtils.applyEnterTransition((Activity) context);
	}

	/**
	 * 打开图片列表选择本地图片。
	 * 
	 * @param fieldName
	 * @param layoutId
	 */
	private void openPhotoList(String fieldName, Integer layoutId) {
		// The stored buffer for the field comes from two places. If the row has a buffer map
		// that holds this field, that buffer is used. Otherwise (no map, or a map holding only the
		// row's other picture fields) it starts from the component's initial buffer. A copy is
		// stored under this field, beside the row's other fields.
		currentPicture = this.pictureComponents.get(layoutId).get(fieldName);
		currentFieldName = fieldName;
		currentLayoutId = layoutId;
		// The list initialised here is replaced by one of the two branches below.
		ArrayList<String> photoLists = new ArrayList<String>();
		StringBuffer photoBuffer;
		if (photoBuffers.containsKey(layoutId)) {
			if (photoBuffers.get(layoutId).containsKey(fieldName)) {
				photoBuffer = photoBuffers.get(layoutId).get(fieldName);
			} else {
				photoBuffer = currentPicture.getInitPhotoBuffer();
			}
		} else {
			photoBuffer = currentPicture.getInitPhotoBuffer();
		}
		photoBuffer = new StringBuffer().append(photoBuffer);
		if (null == this.photoBuffers.get(currentLayoutId)) {
			this.photoBuffers.put(currentLayoutId, new HashMap<String, StringBuffer>());
		}
		this.photoBuffers.get(currentLayoutId).put(currentFieldName, photoBuffer);

		// Same seeding for the photo list.
		if (this.photoLists.containsKey(layoutId)) {
			if (this.photoLists.get(layoutId).containsKey(fieldName)) {
				photoLists = this.photoLists.get(layoutId).get(fieldName);
			} else {
				photoLists = currentPicture.getInitPhotoList();
			}
		} else {
			photoLists = currentPicture.getInitPhotoList();
		}
		if (null == this.photoLists.get(currentLayoutId)) {
			this.photoLists.put(currentLayoutId, new HashMap<String, ArrayList<String>>());
		}
		this.photoLists.get(currentLayoutId).put(currentFieldName, photoLists);

		// onActivityResult handles result code 1112 with a "files" list for the picture recorded
		// above.
		Intent intent = new Intent();
		intent.setClass(context, EventImgFileListActivity.class);
		intent.putStringArrayListExtra("photolists", photoLists);
		intent.putExtra("photobuffer", photoBuffer.toString());

		((Activity) context).startActivityForResult(intent, 7001);
	}

	/**
	 * Unlike openPhotoList, this replaces the field's stored buffer and list with the component's
	 * initial ones, whatever was stored before.
	 */
	private void takePhoto(String fieldName, Integer layoutId) {
		currentPicture = this.pictureComponents.get(layoutId).get(fieldName);
		currentFieldName = fieldName;
		currentLayoutId = layoutId;

		StringBuffer photoBuffer = new StringBuffer();
		ArrayList<String> photoLists = new ArrayList<String>();

		photoBuffer = currentPicture.getInitPhotoBuffer();
		if (null == this.photoBuffers.get(currentLayoutId)) {
			this.photoBuffers.put(currentLayoutId, new HashMap<String, StringBuffer>());
		}
		this.photoBuffers.get(currentLayoutId).put(currentFieldName, photoBuffer);

		photoLists = currentPicture.getInitPhotoList();
		if (null == this.photoLists.get(currentLayoutId)) {
			this.photoLists.put(currentLayoutId, new HashMap<String, ArrayList<String>>());
		}
		this.photoLists.get(currentLayoutId).put(currentFieldName, photoLists);
		ContentValues values = new ContentValues();
		// Inserts an empty image row and hands its uri to the camera as EXTRA_OUTPUT;
		// onActivityResult later queries the same uri for the file path.
		captureUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
		((Activity) context).startActivityForResult(intent, 7001);
	}

	/**
	 * 为引用控件绑定选择引用数据的操作。
	 * 
	 * @param layoutId
	 * @param lookupComponent
	 * @param fieldMapping
	 */
	private void bindLookupComponent(final Integer layoutId, final LookupComponent lookupComponent, Map<String, String> fieldMapping) {
		// Read-only lookups get no touch handler, so they never open a picker.
		if (!lookupComponent.getReadonly()) {
			final String fieldName = lookupComponent.getFieldName();
			final String entityName = lookupComponent.getLookupEntity();
			final String showFields = lookupComponent.getLookupShowFields();
			lookupComponent.getLookupBox().setOnTouchListener(new LookupTouchListener(lookupComponent, layoutId, fieldName, entityName, showFields, fieldMapping));
		}
	}

	/**
	 * Opens the lookup picker 200 ms after a press that has barely moved. ACTION_DOWN stores the
	 * position, clears the move position and posts the check; ACTION_MOVE updates the move
	 * position.
	 */
	class LookupTouchListener implements View.OnTouchListener {

		private Integer layoutId;
		private String fieldName;
		private String entityName;
		private String showFields;
		private float downX;
		private float downY;
		private float upX;
		private float upY;
		private LookupComponent component;

		private HashMap<String, String> fieldMapping;

		private boolean pressed;

		public LookupTouchListener(final LookupComponent lookupComponent, Integer layoutId, String fieldName, String entityName, String showFields,
				Map<String, String> fieldMapping) {
			this.layoutId = layoutId;
			this.fieldName = fieldName;
			this.entityName = entityName;
			this.showFields = showFields;
			this.component = lookupComponent;
			// Copied into a HashMap so it can be sent as a Serializable intent extra; a null
			// mapping becomes an empty map.
			this.fieldMapping = new HashMap<String, String>();
			if (fieldMapping != null) {
				this.fieldMapping.putAll(fieldMapping);
			}
		}

		@Override
		public boolean onTouch(final View view, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				this.downX = event.getX();
				this.downY = event.getY();
				this.upX = 0;
				this.upY = 0;
				this.pressed = true;
				// Each press posts a new check, so the decision is made 200 ms after ACTION_DOWN
				// from the last move seen.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						synchronized (context) {
							// Opens when moved less than 5 px on both axes, or when no move
							// arrived (the position is still 0,0). Example: down at (100,40), move
							// to (103,42) gives differences 3 and 2, so it opens; move to (130,40)
							// gives 30, so it does not.
							if ((pressed && Math.abs(downX - upX) < 5 && Math.abs(downY - upY) < 5) || (upX == 0 && upY == 0)) {
								// Cleared before launching so the same press cannot pass the check
								// again.
								pressed = false;
								Intent intent = new Intent();

								// "Subject" and "Area" lookups use the multi-level picker; every
								// other entity uses the list picker.
								if ("Subject".equals(entityName) || "Area".equals(entityName)) {
									intent.setClass(view.getContext(), MultiLinkageLookupActivity.class);
								} else {
									intent.setClass(view.getContext(), LookupEntityListActivity.class);
								}
								intent.putExtra("field", fieldName);
								// Sent as text so onActivityResult can turn it back into the
								// layoutId with Integer.valueOf.
								intent.putExtra("editLayoutId", String.valueOf(layoutId));
								intent.putExtra("lookupEntity", entityName);
								intent.putExtra("lookupShowFields", showFields);
								intent.putExtra("fieldMapping", fieldMapping);
								// For this entity and field the category must be set: an empty
								// category shows a toast and nothing opens; otherwise the filter
								// quotes it, e.g. "A1" gives "c__chanpindalei='A1'".
								if ("e__djmx".equals(CustomizableEditListAdapter.this.entityName)
										&& "c__chanpinleibie".equals(fieldName)) {
									if (categoryValue == null || "".equals(categoryValue)) {
										ToastUtils.showToast(view.getContext(), "请先选择产品大类！");
										return;
									}
									intent.putExtra("relationField", "c__chanpindalei='" + categoryValue + "'");
								} else if ("e__djmx".equals(CustomizableEditListAdapter.this.entityName)
										&& "c__chanpinmingcheng".equals(fieldName)) {
									// If the row's "c__chanpinleibie" lookup has an id, the
									// component's own relation filter (set by applyCascade) is
									// used; otherwise it falls back to the category filter.
									String categoryId = "";
									for (MobileBaseLayoutComponent component : sectionComponents.get(layoutId)) {
										if (component instanceof LookupComponent) {
											LookupComponent cmp = (LookupComponent) component;
											if ("c__chanpinleibie".equals(component.getFieldName())) {
												categoryId = cmp.getIdValue();
											}
										}
									}
									if (categoryId != null && !"".equals(categoryId)) {
										intent.putExtra("relationField", component.getRelationField());
									} else {
										if (categoryValue == null || "".equals(categoryValue)) {
											ToastUtils.showToast(view.getContext(), "请先选择产品大类！");
											return;
										}
										intent.putExtra("relationField", "c__chanpindalei='" + categoryValue + "'");
									}
								} else if ("e__xzqdddmx".equals(CustomizableEditListAdapter.this.entityName)
										&& "c__pinmingxin".equals(fieldName)) {
									// Requires the row's "c__pinleixin" picklist value; the filter
									// is unquoted, e.g. value 3 gives "c__pinlei=3".
									String ValuePMLX = "";
									for (MobileBaseLayoutComponent component : sectionComponents.get(layoutId)) {
										if (component instanceof PickListComponent) {
											PickListComponent cmp = (PickListComponent) component;
											if ("c__pinleixin".equals(component.getFieldName())) {
												ValuePMLX = cmp.getValue();
											}
										}
									}
									if (ValuePMLX == null || "".equals(ValuePMLX)) {
										ToastUtils.showToast(view.getContext(), "请先选择品类！");
										return;
									}
									intent.putExtra("relationField", "c__pinlei=" + ValuePMLX);
								} else {
									// Other lookups use their relation filter as applyCascade last
									// set it, possibly empty.
									intent.putExtra("relationField", component.getRelationField());
								}
								intent.putExtra("EntityName", CustomizableEditListAdapter.this.entityName);
								((Activity) context).startActivityForResult(intent, 7001);
							}
						}
					}
				}, 200L);
				break;
			case MotionEvent.ACTION_MOVE:
				this.upX = event.getX();
				this.upY = event.getY();
				break;
			}
			// Returns false so the view still receives the touch events itself.
			return false;
		}
	}

	/**
	 * 处理引用选择、拍照、图片列表和附件选择的返回结果。
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result with no data intent is ignored in every branch.
		if (data != null) {
			// Result code 2001 carries a lookup choice: field, id, display value and the row id
			// sent as "editLayoutId".
			if (resultCode == 2001) {
				String lookupFieldName = data.getStringExtra("field");
				String lookupFieldIdValue = data.getStringExtra("idValue");
				String lookupFieldNameValue = data.getStringExtra("fieldValue");
				String editLayout = data.getStringExtra("editLayoutId");
				// Throws when "editLayoutId" is missing or not a number.
				Integer layoutId = Integer.valueOf(editLayout);
				data.getStringExtra("entityName");
				LookupComponent component = lookupComponents.get(layoutId).get(lookupFieldName);
				component.setIdValue(lookupFieldIdValue);
				component.setValue(lookupFieldNameValue);
				component.setValueForDisplay(lookupFieldNameValue);
				Log.i("LookupFieldIdValue", component.getLookupIdTextView().getText().toString());

				// Starts the cascade for the chosen lookup when the adapter was built with a
				// layout.
				if (lookupCallback != null) {
					lookupCallback.onLookupSelected(component, layoutId);
				}

				@SuppressWarnings("unchecked")
				HashMap<String, String> backfillData = (HashMap<String, String>) data.getSerializableExtra("backfillData");
				for (MobileBaseLayoutComponent component1 : sectionComponents.get(layoutId)) {
					if (backfillData.containsKey(component1.getFieldName())) {
						if (component1 instanceof LookupComponent) {
							((LookupComponent) component1).setValue(backfillData.get(component1.getFieldName()));
							((LookupComponent) component1).setIdValue(backfillData.get(component1.getFieldName() + "-value"));
							component1.setValueForDisplay(backfillData.get(component1.getFieldName()));
						} else if (component1 instanceof PickListComponent || component1 instanceof BooleanComponent) {
							component1.setValue(backfillData.get(component1.getFieldName() + "-value"));
							component1.setValueForDisplay(backfillData.get(component1.getFieldName()));
						} else {
							component1.setValue(backfillData.get(component1.getFieldName()));
						}
					}
				}

			} else if (requestCode == 7001 && resultCode == 0) {
				Cursor cursor = context.getContentResolver().query(captureUri, null, null, null, null);
				String picturePath = null;
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						picturePath = cursor.getString(1);
					}
					cursor.close();
				}

				if (picturePath != null && !"".equals(picturePath)) {
					// The file length is cast to int before upload.
					int fileSize = Long.valueOf(new File(picturePath).length()).intValue();
					String pathDirectory = new File(picturePath).getName();
					String imgPathData = ImageUtils.prepareUpload(picturePath, pathDirectory);
					uploadFile(imgPathData, "photo", true, fileSize, -1);
					// A local preview is added while the upload runs; the uploaded uri is appended
					// to the stored value only when the upload succeeds.
					addPhotoView(currentPicture.getFlowLayout(), picturePath, "localFilePath");
				}
			} else if (resultCode == 1112) {
				// Removes every child except the last one, the add control that addPhotoView keeps
				// at the end; for example, 4 children leave 1. The returned list is then shown
				// again from scratch.
				currentPicture.getFlowLayout().removeViews(0, currentPicture.getFlowLayout().getChildCount() - 1);
				ArrayList<String> photoLists = data.getStringArrayListExtra("files");
				if (photoLists.size() > 0) {
					currentPicture.getPhotoShowLay().setVisibility(View.VISIBLE);
					for (String pl : photoLists) {
						if (pl != null && !"".equals(pl)) {
							// Entries that exist as files are uploaded again and previewed; other
							// entries are treated as server uris and shown directly.
							if (new File(pl).exists()) {
								// 选择本地文件
								int fileSize = Long.valueOf(new File(pl).length()).intValue();
								String pathDirectory = new File(pl).getName();
								String imgPathData = ImageUtils.prepareUpload(pl, pathDirectory);
								uploadFile(imgPathData, "photo", true, fileSize, -1);
								addPhotoView(currentPicture.getFlowLayout(), pl, "localFilePath");
							} else {
								// 选择服务器文件
								if (!pl.endsWith(FileDownloader.ITEM_SEPARATOR)) {
									String terminatedPath = pl + FileDownloader.ITEM_SEPARATOR;
								}
								// An entry holding several items separated by ITEM_SEPARATOR is
								// split, and each item gets its own view.
								if (pl.contains(FileDownloader.ITEM_SEPARATOR)) {
									String[] photoList = pl.split(FileDownloader.SEPARATOR_REGEX);
									for (int i = 0; i < photoList.length; i++) {
										addPhotoView(currentPicture.getFlowLayout(), photoList[i], "fileUri");
									}
								} else {
									addPhotoView(currentPicture.getFlowLayout(), pl, "fileUri");
								}
							}
						}

					}
				}
			} else if (resultCode == 1004) { // 从本地选择的附件返回
				// Result code 1004 returns one local file path for currentAttachment.
				String path = data.getStringExtra("filepath");
				if (null == path || "".equals(path)) {
					return;
				} else {
					// A path already in the list is rejected with a toast.
					if (!currentAttachment.getInitAttachmentList().contains(path)) {
						File file = new File(path);
						// 52428800 bytes is 50 × 1024 × 1024; files of that size or larger, and
						// empty files, are rejected with a toast.
						if (file.length() >= 52428800L) {
							ToastUtils.showToast(context, R.string.file_size_is_not_greater_than_50MB);
							return;
						} else if (file.length() < 1) {
							ToastUtils.showToast(context, R.string.not_upload_an_empty_file);
							return;
						}

						currentAttachment.addAttaachment(path, "localFilePath", "");
						// Reaching 3 attachments hides the add icon; PhotoDeleteListener shows it
						// again when a photo is deleted.
						if (currentAttachment.getInitAttachmentList().size() == 3) {
							currentAttachment.getAttachmentAddImg().setVisibility(View.GONE);
						}
					} else {
						ToastUtils.showToast(context, R.string.attach_is_repeat_upload);
						return;
					}
				}
			}
		}
	}

	/**
	 * Uploads one prepared file; the callbacks use currentPicture as it is when they run, not as
	 * it was when the upload started.
	 */
	private void uploadFile(String imgPathData, final String sourceType, boolean isOrientationImg, int fileSize, int action) {

		FileDownloader.upload(context, // 上下文参数
				imgPathData, // 要上传的文件
				new TransferSuccessListener() { // 上传文件成功的监听器
					@Override
					public void onSuccess(String responseBody, String uriFile) {
						// Only "photo" uploads update the picture state; every success shows a
						// toast.
						if (sourceType.equals("photo")) {
							appendPhoto(currentPicture.getPhotoShowLay(), uriFile);
						}
						ToastUtils.showToast(context, CustomizableEditListAdapter.this.context.getString(R.string.upload_success));
					}
				}, // 上传文件失败监听器
				new DownloadFailureListener() {
					@Override
					public void onFailure(int statusCode, Header[] headersm, byte[] responseBody, Throwable error) {
						currentPicture.getProgressBar().setVisibility(View.GONE);
						ToastUtils.showToast(context, CustomizableEditListAdapter.this.context.getString(R.string.upload_fail));
					}
				}, // 上传文件进度显示监听器
				new DownloadProgressListener() {
					@Override
					public void onProgress(int bytesWritten, int totalSize) {
						// A totalSize of 0 throws.
						int progressPercentage = (int) ((long) bytesWritten * 100 / totalSize);
						updateUploadProgress(progressPercentage, totalSize);
					}

				}, Boolean.valueOf(isOrientationImg),
				fileSize,
				action);

	}

	/**
	 * Adds one uploaded uri to the current field: the new buffer is the stored buffer plus uri
	 * plus ITEM_SEPARATOR, and the stored list gets the uri added in place. A null or empty uri
	 * changes nothing.
	 */
	private void appendPhoto(LinearLayout photoShowLayout, final String uriFile) {
		if (uriFile != null && !uriFile.equals("")) {
			photoShowLayout.setVisibility(View.VISIBLE);
			currentPicture.getProgressBar().setVisibility(View.GONE);
			StringBuffer photoBuffer = new StringBuffer();
			ArrayList<String> photoList = new ArrayList<String>();
			if (photoBuffers.containsKey(currentLayoutId) && photoBuffers.get(currentLayoutId).containsKey(currentFieldName)) {
				photoBuffer.append(photoBuffers.get(currentLayoutId).get(currentFieldName));
				Log.i("TAG", "picture:---" + photoBuffers.get(currentLayoutId).get(currentFieldName));
			}
			photoBuffer.append(uriFile + FileDownloader.ITEM_SEPARATOR);
			if (photoLists.containsKey(currentLayoutId) && photoLists.get(currentLayoutId).containsKey(currentFieldName)) {
				photoList = photoLists.get(currentLayoutId).get(currentFieldName);
				Log.i("TAG", "photoList:---" + photoList.toString());
			}
			photoList.add(uriFile);

			// The component's value is the whole buffer, so collectFormData sees every uploaded
			// entry.
			currentPicture.setValue(photoBuffer.toString());
			if (null == this.photoBuffers.get(currentLayoutId)) {
				this.photoBuffers.put(currentLayoutId, new HashMap<String, StringBuffer>());
			}
			this.photoBuffers.get(currentLayoutId).put(currentFieldName, photoBuffer);
			if (null == this.photoLists.get(currentLayoutId)) {
				this.photoLists.put(currentLayoutId, new HashMap<String, ArrayList<String>>());
			}
			this.photoLists.get(currentLayoutId).put(currentFieldName, photoList);
		}
	}

	public void updateUploadProgress(int progressPercentage, int totalSize) {
		// Compares the percentage with totalSize, which is in bytes; for example, 100 < 2048, so
		// any upload over 100 bytes shows every progress update.
		if (progressPercentage < totalSize) {
			currentPicture.getProgressBar().setMax(100);
			currentPicture.getProgressBar().setVisibility(View.VISIBLE);
			currentPicture.getProgressBar().setProgress(progressPercentage);
		}
	}

	private void addPhotoView(FlowLayout flowLayout, String contactLogImg, String type) {
		PhotoView photoView = new PhotoView(context);
		if (type.equals("localFilePath")) {
			// Local files are decoded at a sampled size for 480 by 800; uris are loaded by url.
			photoView.setImageBitmap(ImageUtils.decodeSampledBitmap(contactLogImg, 480, 800));
		} else if (type.equals("fileUri")) {
			photoView.setImageUrl(contactLogImg);
		}
		// Both listeners capture the current row and field, so they act on this picture even after
		// currentPicture changes.
		photoView.setOnDeleteClickListener(new PhotoDeleteListener(currentPicture.getFlowLayout(), currentPicture.getPhotoShowLay(),
				currentPicture.getPhotoAddImg(), currentFieldName, currentLayoutId));

		photoView.setOnClickListener(new PhotoClickListener(contactLogImg, currentFieldName, currentLayoutId));
		// Inserted before the last child so the add control stays at the end; on an empty layout
		// the index is -1, which appends.
		flowLayout.addView(photoView, flowLayout.getChildCount() - 1);
	}

	/**
	 * Opens the full-size viewer at this photo. The index is the last entry of the stored buffer
	 * that ends with this path's file name, or 0 when none does.
	 */
	class PhotoClickListener implements View.OnClickListener {

		private String imagePath;
		private String currentEntityFieldKey;
		private Integer layoutId;

		PhotoClickListener(String imagePath, String fieldKey, Integer layoutId) {
			this.imagePath = imagePath;
			this.currentEntityFieldKey = fieldKey;
			this.layoutId = layoutId;
		}

		@Override
		public void onClick(View v) {
			int photoIndex = 0;
			// For example, "/x/y/p2.jpg" gives "p2.jpg", which matches index 1 in [".../p1.jpg",
			// ".../p2.jpg"].
			String str = imagePath.substring(imagePath.lastIndexOf("/") + 1);
			String pbuf = photoBuffers.get(layoutId).get(currentEntityFieldKey).toString();
			String[] arrayw = pbuf.split(FileDownloader.SEPARATOR_REGEX);
			for (int i = 0; i < arrayw.length; i++) {
				if (arrayw[i].endsWith(str)) {
					photoIndex = i;
				}
			}

			Intent intent = new Intent(context, EventBigImgsActivity.class);
			intent.putExtra("position", photoIndex);
			intent.putExtra("photoUrls", arrayw);
			context.startActivity(intent);
		}
	}

	/**
	 * Removes one photo from the view, the stored list and the stored buffer, all at the same
	 * index, which relies on the flow layout order matching the stored order.
	 */
	class PhotoDeleteListener implements View.OnClickListener {
		private ArrayList<String> photoList;
		private StringBuffer photoBuffer;
		private FlowLayout flowLayout;
		private ImageView addImage;
		private String currentEntityFieldKey;
		private Integer layoutId;

		PhotoDeleteListener(FlowLayout flowLayout, LinearLayout photoShowLayout, ImageView addImage, String fieldKey, Integer layoutId) {
			this.flowLayout = flowLayout;
			this.currentEntityFieldKey = fieldKey;
			this.layoutId = layoutId;
			this.photoList = new ArrayList<String>();
			this.photoBuffer = new StringBuffer();
			this.addImage = addImage;
		}

		@Override
		public void onClick(View view) {
			// The delete control sits two levels below the item added to the flow layout, so the
			// grandparent is the child to remove.
			View photoShowParent = (View) view.getParent().getParent();

			int m = flowLayout.indexOfChild(photoShowParent);
			flowLayout.removeViewAt(m);
			photoList = photoLists.get(layoutId).get(currentEntityFieldKey);
			// The same list object stored in photoLists is changed in place.
			photoList.remove(m);
			if (!addImage.isShown()) {
				addImage.setVisibility(View.VISIBLE);
			}
			if (null == photoLists.get(layoutId)) {
				photoLists.put(layoutId, new HashMap<String, ArrayList<String>>());
			}
			photoLists.get(layoutId).put(currentEntityFieldKey, photoList);
			photoBuffer = photoBuffers.get(layoutId).get(currentEntityFieldKey);
			removePhoto(layoutId, m, photoBuffer, currentEntityFieldKey);
		}

	}

	/**
	 * Rebuilds the buffer without the entry at photoIndex, in place, so the stored object changes
	 * too; empty entries are dropped. Example: entries a, b, c with index 1 leave a and c, each
	 * followed by ITEM_SEPARATOR.
	 */
	private void removePhoto(Integer layoutId, int photoIndex, StringBuffer photoBuffer, String fieldKey) {
		String[] deletePhoto = photoBuffer.toString().split(FileDownloader.SEPARATOR_REGEX);
		photoBuffer.delete(0, photoBuffer.length());
		for (int i = 0; i < deletePhoto.length; i++) {
			if (i == photoIndex) {
				continue;
			} else if (deletePhoto[i] != null && !deletePhoto[i].equals("")) {
				photoBuffer.append(deletePhoto[i] + FileDownloader.ITEM_SEPARATOR);
			}
		}
		// The component's value is updated so collectFormData sees the deletion.
		pictureComponents.get(layoutId).get(fieldKey).setValue(photoBuffer.toString());
		if (null == this.photoBuffers.get(layoutId)) {
			this.photoBuffers.put(layoutId, new HashMap<String, StringBuffer>());
		}
		this.photoBuffers.get(layoutId).put(fieldKey, photoBuffer);
	}

	/**
	 * getEntityName()函数功能描述：实体名称
	 * 
	 * @return 实体名称
	 */
	public String getEntityName() {
		return entityName;
	}

	public List<Map<String, String>> getDataList() {
		return dataList;
	}

	public void setDataList(List<Map<String, String>> dataList) {
		this.dataList = dataList;
	}

	/**
	 * getSectionComponents()函数功能描述：获取明细字段控件
	 * 
	 * @return 明细字段控件
	 */
	public Map<Integer, List<MobileBaseLayoutComponent>> getSectionComponents() {
		// Returns the live map, so callers see and can change the adapter's own state.
		return sectionComponents;
	}

	/**
	 * @param layoutId
	 *            要移除的行的布局ID
	 */
	private void removeSection(Integer layoutId) {
		// Attachment, photo and rowIds entries for the row stay; collectFormData only visits keys
		// still in sectionComponents, so they are not collected.
		sectionComponents.remove(layoutId);
		lookupComponents.remove(layoutId);
		pictureComponents.remove(layoutId);
		// The location map is static, so this also affects other instances.
		locationComponentMap.remove(layoutId);
	}

	private void clearSections() {
		// Attachments, photo buffers, rowIds and the static auto-location list are not cleared
		// here.
		sectionComponents.clear();
		lookupComponents.clear();
		pictureComponents.clear();
		locationComponentMap.clear();
	}

	// ==========================================================
	// LookupCallback
	// ==========================================================
	public static interface LookupCallback {
		/**
		 * @param layoutId
		 *            行的布局ID
		 */
		public void onLookupsRefresh(Integer layoutId);

		/**
		 * @param lookupComponent
		 * @param layoutId
		 */
		public void onLookupSelected(LookupComponent lookupComponent, Integer layoutId);
	}

	/**
	 * categoryValue feeds the lookup filters in LookupTouchListener.
	 */
	public void setCategoryContext(String categoryValued, String parentValued) {
		this.categoryValue = categoryValued;
		this.parentValue = parentValued;
	}

	/**
	 * A row with an empty id or an id starting with "000-" gets the new-row border and is left out
	 * of rowIds. A saved row is deleted on the server before removal.
	 */
	public View createRowView(int i) {
		// Builds the row first so its components are registered under the new view id before they
		// are filled from the data.
		ViewGroup rowView = createSectionView();
		String rowId = getRowId(i);
		// An empty id, or one starting with "000-", marks a new row: it gets the new-row border,
		// is not added to rowIds and is removed without a server call.
		if (StringUtils.isEmpty(rowId) || rowId.startsWith("000-")) {
			rowView.setBackgroundResource(R.drawable.edit_list_new_item_border_shape);
		} else {
			rowIds.put(rowView.getId(), rowId);
			rowView.setBackgroundResource(R.drawable.edit_list_old_item_border_shape);
		}

		Map<String, String> row = dataList.get(i);
		TextView displayOrderTv = (TextView) rowView.findViewById(R.id.customizable_edit_list_section_display_order_tv);
		// Display numbers are 1-based, e.g. index 0 shows "#1"; refreshRowNumbers renumbers after
		// removals.
		displayOrderTv.setText("#" + String.valueOf(i + 1));
		final ImageView removeButton = (ImageView) rowView.findViewById(R.id.customizable_edit_list_section_remove_btn);
		// The tag carries the layoutId for the remove handler.
		removeButton.setTag(rowView.getId());
		removeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View removeView) {
				DialogUtils.showConfirmDialog(context, "确认删除？", null, new View.OnClickListener() {
					@Override
					public void onClick(View confirmView) {
						// The index is read when the user confirms, because earlier removals shift
						// positions; it serves for both the container and dataList.
						int index = container.indexOfChild(rowView);
						Integer layoutId = (Integer) removeButton.getTag();
						if (!TextUtils.isEmpty(rowId) && !rowId.startsWith("000-")) {
							deleteRemoteRow(rowId, layoutId, index);
						} else {
							removeRow(layoutId, index);
						}
					}
				}).show();
			}
		});

		for (MobileBaseLayoutComponent component : sectionComponents.get(rowView.getId())) {
			component.bindOnGetFocusListener(new MobileBaseLayoutComponent.OnGetFocusListener() {
				@Override
				public void onFocus(EditText editText, String fieldName) {
					// Records the index the row had when built, so focus can be restored when
					// refreshData rebuilds rows.
					focusedRowIndex = i;
					focusedFieldName = fieldName;
				}
			});
			if (component instanceof LookupComponent) {
				// On a new page with data, the display text comes from "-dValue" when present,
				// else the plain key, and the id comes from "-value"; other pages use the plain
				// key as text.
				if ("NEWPAGE".equals(pageMode) && dataList != null && dataList.size() > 0) {
					String dValue = row.get(component.getFieldName() + "-dValue");
					if (dValue == null || "".equals(dValue.trim())) {
						((LookupComponent) component).setValue(row.get(component.getFieldName()));
						((LookupComponent) component).setValueForDisplay(row.get(component.getFieldName()));
					} else {
						((LookupComponent) component).setValue(dValue);
						((LookupComponent) component).setValueForDisplay(dValue);
					}
					((LookupComponent) component).setIdValue(row.get(component.getFieldName() + "-value"));
				} else {
					((LookupComponent) component).setValue(row.get(component.getFieldName()));
					((LookupComponent) component).setIdValue(row.get(component.getFieldName() + "-value"));
					component.setValueForDisplay(row.get(component.getFieldName()));
				}
			} else if (component instanceof PickListComponent || component instanceof BooleanComponent) {
				// On a new page with data, the value is under "-value" (defaults, mapped rows) or else the
				// plain key (drafts). On other pages it comes from "-value" and the plain key is the label.
				if ("NEWPAGE".equals(pageMode) && dataList != null && dataList.size() > 0) {
					if (row.containsKey(component.getFieldName() + "-dValue")) {
						component.setValueForDisplay(row.get(component.getFieldName() + "-dValue"));
					}
					if (row.containsKey(component.getFieldName() + "-value")) {
						component.setValue(row.get(component.getFieldName() + "-value"));
					} else if (row.containsKey(component.getFieldName())) {
						component.setValue(row.get(component.getFieldName()));
					}
				} else {
					component.setValue(row.get(component.getFieldName() + "-value"));
					component.setValueForDisplay(row.get(component.getFieldName()));
				}
			} else if (component instanceof PictureComponent) {
				// Each stored entry is passed to setIdValue in turn.
				String pics = row.get(component.getFieldName());
				if (pics != null && !"".equals(pics)) {
					((PictureComponent) component).setValue(pics);
					String[] ary = pics.split(FileDownloader.SEPARATOR_REGEX);
					for (int m = 0; m < ary.length; m++) {
						((PictureComponent) component).setIdValue(ary[m]);
					}
				}
			} else if (component instanceof LocationComponent) {
				String locationInfoStr = row.get(component.getFieldName());
				// A row without a location (e.g. one added by addRow) shows an empty input. Only the
				// first LOCATION_SPLIT part is shown in the input.
				String locationArray[] = (locationInfoStr == null ? "" : locationInfoStr).split(FileDownloader.LOCATION_SPLIT_REGEX);

				((LocationComponent) component).setInputValue(locationArray[0]);
				((LocationComponent) component).setValue(row.get(component.getFieldName()));
			} else if (component instanceof AttachmentComponent) {
				// On a new page with data the stored value itself goes to setIdValue with true;
				// otherwise the row's server id goes with false.
				String pics = row.get(component.getFieldName());
				String id = row.get(idFieldName);
				if (pics != null && !"".equals(pics)) {
					((AttachmentComponent) component).setValue(pics);
					if ("NEWPAGE".equals(pageMode) && dataList != null && dataList.size() > 0) {
						((AttachmentComponent) component).setIdValue(pics, true);
					} else {
						((AttachmentComponent) component).setIdValue(id, false);
					}
				}
			} else {
				// Other component types take the plain key as their value.
				component.setValue(row.get(component.getFieldName()));
			}
		}

		// Only the row at focusedRowIndex requests focus, and only for the field last focused.
		for (MobileBaseLayoutComponent component : sectionComponents.get(rowView.getId())) {
			if (i == focusedRowIndex) {
				if (component.getFieldName().equalsIgnoreCase(focusedFieldName)) {
					component.requestFocus();
				}
			}
		}

		// Runs once the row's values are filled, and re-applies the cascade for every lookup in
		// the row that has an id.
		if (lookupCallback != null) {
			// Null during the first build in initComponents, so only rows built afterwards run the
			// cascade here.
			lookupCallback.onLookupsRefresh(rowView.getId());
		}
		return rowView;
	}

	public void addRow() {
		// Does nothing when there is no usable layout, apart from the toast.
		if (hasSections()) {
			Map<String, String> row = new HashMap<String, String>();
			// The first new row computes and caches the defaults; later rows copy them.
			fillDefaultValues(row);
			this.getDataList().add(row); // add to data
			this.setDataList(getDataList());
			// The row just added is last, so its index is getRowCount() - 1.
			View rowView = createRowView(getRowCount() - 1);
			container.addView(rowView);
		}
	}

	/**
	 * Adds one row per map after the rows already in the list (e.g. detail rows mapped from a
	 * chosen lookup record), filled like dataList rows.
	 */
	public void appendDetailData(List<Map<String, String>> rows) {
		// Rows are added as given, with no defaults filled.
		if (hasSections()) {
			for (Map<String, String> row : rows) {
				dataList.add(row);
				container.addView(createRowView(getRowCount() - 1));
			}
		}
	}

	/**
	 * The dataList index and the container index must match; the row's maps are dropped and the
	 * remaining rows renumbered.
	 */
	private void removeRow(Integer layoutId, int index) {
		dataList.remove(index);
		container.removeViewAt(index);
		this.removeSection(layoutId);
		refreshRowNumbers();
	}

	/**
	 * The row is removed locally only after the server confirms; an invalid or error response
	 * shows a toast and keeps the row.
	 */
	private void deleteRemoteRow(String rowId, final Integer layoutId, final int index) {
		RequestParams params = new RequestParams();
		params.put("entityId", rowId);
		HttpUtils.post("mobileApp/delete", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				if (!JsonUtil.isValidJson(response)) {
					ToastUtils.showToast(context, R.string.delete_data_fail);
				} else {
					if (JsonUtil.hasError(response)) {
						ToastUtils.showToast(context, JsonUtil.getErrorMessage(response));
					} else {
						removeRow(layoutId, index);
					}
				}
			}
		});
	}

	private void refreshRowNumbers() {
		// Renumbers every row from its current position, e.g. after removing #2 the old #3 becomes
		// #2.
		int count = container.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = container.getChildAt(i);
			TextView displayOrderTv = (TextView) child.findViewById(R.id.customizable_edit_list_section_display_order_tv);
			displayOrderTv.setText("#" + String.valueOf(i + 1));
		}
	}

	/**
	 * Stops at the first required component that is empty, visiting rows in creation order;
	 * lookups are judged by their id, others by their trimmed value. Hidden components are
	 * included.
	 */
	public boolean validateRequired() {
		for (List<MobileBaseLayoutComponent> components : sectionComponents.values()) {
			for (MobileBaseLayoutComponent component : components) {
				if (component instanceof LookupComponent) {
					LookupComponent lookupComponent = (LookupComponent) component;
					if (component.getRequired() && (null == lookupComponent.getIdValue() || "".equals(lookupComponent.getIdValue().trim()))) {
						ToastUtils.showToast(context, component.getDisplayLable() + "不能为空");
						if (validationListener != null) {
							validationListener.onComponentFocus(component);
						}
						return false;
					}
				} else {
					if (component.getRequired() && (null == component.getValue() || "".equals(component.getValue().trim()))) {
						ToastUtils.showToast(context, component.getDisplayLable() + "不能为空");
						if (validationListener != null) {
							validationListener.onComponentFocus(component);
						}
						return false;
					}
				}

			}

		}
		return true;
	}

	/**
	 * Builds one map per row and keeps a row only when a value differs from the cached defaults or
	 * the row has a server id. Example: a new row left at its defaults gives false from
	 * isValueChanged for every field and is left out; while defaultValues is null, every row is
	 * kept.
	 */
	public List<Map<String, String>> collectFormData(boolean includeValueForDisplay, boolean includeDisplayValue) {
		List<Map<String, String>> bodyDataList = new ArrayList<Map<String, String>>();
		// 遍历到一个，相当于遍历到一行
		for (Integer layoutId : sectionComponents.keySet()) {
			List<MobileBaseLayoutComponent> components = sectionComponents.get(layoutId);

			Map<String, String> bodyData = new HashMap<String, String>();
			boolean modified = false;
			for (MobileBaseLayoutComponent component : components) {
				if (component instanceof LookupComponent) {
					LookupComponent lookupComponent = (LookupComponent) component;
					// The plain key gets the lookup id only when it is non-empty, but "-value" is
					// always written, even when null.
					if (!TextUtils.isEmpty(lookupComponent.getIdValue())) {
						bodyData.put(component.getFieldName(), lookupComponent.getIdValue());
					}
					bodyData.put(component.getFieldName() + "-value", lookupComponent.getIdValue());

					if ((includeValueForDisplay || includeDisplayValue) && lookupComponent.getValueForDisplay() != null
							&& !"".equals(lookupComponent.getValueForDisplay().trim())) {
						bodyData.put(component.getFieldName() + "-dValue", lookupComponent.getValueForDisplay());
					}

					// Once a field counts as changed, the remaining fields skip the check.
					if (modified == false) {
						modified = isValueChanged(lookupComponent.getIdValue(), component.getFieldName());
					}
				} else if (component instanceof PictureComponent) {
					PictureComponent pictureComponent = (PictureComponent) component;
					bodyData.put(pictureComponent.getFieldName(), pictureComponent.getIdValue());

					if ((includeValueForDisplay || includeDisplayValue) && pictureComponent.getValueForDisplay() != null
							&& !"".equals(pictureComponent.getValueForDisplay().trim())) {
						bodyData.put(pictureComponent.getFieldName() + "-dValue", pictureComponent.getValueForDisplay());
					}

					if (modified == false) {
						modified = isValueChanged(pictureComponent.getIdValue(), component.getFieldName());
					}
				} else if (component instanceof AttachmentComponent) {
					AttachmentComponent attachmentComponent = (AttachmentComponent) component;
					// Attachments are sent as their whole buffer string.
					bodyData.put(attachmentComponent.getFieldName(), attachmentComponent.getInitAttachmentBuffter().toString());

					if ((includeValueForDisplay || includeDisplayValue) && attachmentComponent.getValueForDisplay() != null
							&& !"".equals(attachmentComponent.getValueForDisplay().trim())) {
						bodyData.put(attachmentComponent.getFieldName() + "-dValue", attachmentComponent.getValueForDisplay());
					}

					if (modified == false) {
						modified = isValueChanged(attachmentComponent.getInitAttachmentBuffter().toString(), component.getFieldName());
					}
				} else {
					bodyData.put(component.getFieldName(), component.getValue());

					if ((includeValueForDisplay || includeDisplayValue) && component.getValueForDisplay() != null
							&& !"".equals(component.getValueForDisplay().trim())) {
						bodyData.put(component.getFieldName() + "-dValue", component.getValueForDisplay());
					}

					// With includeDisplayValue, the date's formatted display text replaces the raw
					// value under the plain key.
					if (includeDisplayValue && component instanceof DatePickerComponent) {
						bodyData.put(component.getFieldName(), ((DatePickerComponent) component).getShowDateValue());
					}

					// Picklists are compared under "-value", the key fillDefaultValue uses for
					// their defaults.
					if (component instanceof PickListComponent) {
						if (modified == false) {
							modified = isValueChanged(component.getValue().toString(), component.getFieldName() + "-value");
						}
					} else {
						if (modified == false) {
							modified = isValueChanged(component.getValue().toString(), component.getFieldName());
						}
					}
				}
			}
			String id = rowIds.get(layoutId);
			if (!TextUtils.isEmpty(id)) {
				bodyData.put("id", id);
			}
			// Saved rows are always sent so the server receives their id; unchanged new rows are
			// dropped.
			if (modified || !TextUtils.isEmpty(id)) {
				bodyDataList.add(bodyData);
			}
		}
		return bodyDataList;
	}

	/**
	 * With no cache every value counts as changed. An empty value counts as changed only if the
	 * field has a default; a non-empty value counts as changed if the field has no default or the
	 * value differs from it.
	 */
	private boolean isValueChanged(String value, String fieldName) {
		if (defaultValues == null) {
			return true;
		}
		if (TextUtils.isEmpty(value)) {
			return defaultValues.containsKey(fieldName);
		} else {
			return defaultValues.containsKey(fieldName) ? !value.equals(defaultValues.get(fieldName)) : true;
		}
	}

	/**
	 * Shared by all editable number, percent and money fields; a change sends the row's
	 * non-computed values to the server and writes the returned values into the computed fields.
	 */
	private DataChangedListener createComputeListener() {
		return new DataChangedListener() {
			@Override
			public void onDataChanged(final int rowIndex) {
				// rowIndex is used directly as a key into sectionComponents, which is keyed by
				// layoutId.
				List<String> computeFieldNames = getComputeFieldNames(rowIndex);
				// A row with no computed fields sends no request.
				if (computeFieldNames.size() > 0) {
					Map<String, String> entityData = getValuesExcept(rowIndex, computeFieldNames);
					RequestParams params = new RequestParams();
					params.put("entityName", getEntityName());
					params.put("entityData", JsonUtil.toJson(entityData));
					params.put("computeFields", JsonUtil.toJson(computeFieldNames));
					HttpUtils.post("mobileApp/evalComputeField", params, new JsonResponseHandler() {
						@Override
						public void onSuccess(String response) {
							LogUtils.logError("computeFields", response);
							if (JsonUtil.isValidJson(response) && !JsonUtil.hasError(response)) {
								Map<String, String> computedValues = JsonUtil.parseToMap(response);
								setComponentValues(rowIndex, computedValues);
							}
						}
					});
				}
			}
		};
	}

	/**
	 * Collects names of components whose field definition is flagged compute.
	 */
	private List<String> getComputeFieldNames(int rowIndex) {
		List<String> computeFields = new ArrayList<String>();
		List<MobileBaseLayoutComponent> components = getSectionComponents().get(rowIndex);
		for (MobileBaseLayoutComponent component : components) {
			CustomizableLayoutField f = findFieldByName(fields, component.getEntityName(), component.getFieldName());
			if (f != null) {
				if (f.isCompute()) {
					computeFields.add(component.getFieldName());
				}
			}
		}
		return computeFields;
	}

	/**
	 * Lookups contribute their id and other components their value; computed fields are left out.
	 */
	private Map<String, String> getValuesExcept(int rowIndex, List<String> computeFieldNames) {
		Map<String, String> fieldValues = new HashMap<String, String>();
		List<MobileBaseLayoutComponent> components = getSectionComponents().get(rowIndex);
		for (MobileBaseLayoutComponent component : components) {
			if (!computeFieldNames.contains(component.getFieldName())) {
				if (component instanceof LookupComponent) {
					LookupComponent lookupComponent = (LookupComponent) component;
					fieldValues.put(component.getFieldName(), lookupComponent.getIdValue());
				} else {
					fieldValues.put(component.getFieldName(), component.getValue());
				}
			}
		}
		return fieldValues;
	}

	/**
	 * Only keys that match a field in the row are written; others in the response are ignored.
	 */
	private void setComponentValues(int rowIndex, Map<String, String> computedValues) {
		List<MobileBaseLayoutComponent> components = getSectionComponents().get(rowIndex);
		for (MobileBaseLayoutComponent component : components) {
			if (computedValues.containsKey(component.getFieldName())) {
				component.setValue(computedValues.get(component.getFieldName()));
			}
		}
	}

	/**
	 * For each main cascade item, the dependent lookup in the row loses its filter, text and id,
	 * and its old id is cascaded further with fetchAssociated false, clearing the chain below.
	 * Then, if fetchAssociated is true, applyCascade fills and filters from the new id.
	 */
	private void fetchCascade(final Integer layoutId, String idValue, final String fieldName, final boolean fetchAssociated,
			final LookupComponent source) {
		RequestParams params = new RequestParams();
		params.put("id", idValue);
		params.put("fieldName", fieldName);
		params.put("entity", this.entityName);
		HttpUtils.post("mobileApp/getCascade", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				if (!JsonUtil.isValidJson(response)) {
					ToastUtils.showToast(context, "网络数据出错");
				} else {
					if (JsonUtil.hasError(response)) {
						ToastUtils.showToast(context, "引用数据获取失败");
					} else {
						Gson gson = new Gson();
						List<CascadeItem> cascades = ((LookupCascade) gson.fromJson(response, new TypeToken<LookupCascade>() {
						}.getType())).getCascade();
						// With no cascade list nothing is cleared and applyCascade is not called.
						if (cascades != null) {
							for (CascadeItem item : cascades) {
								if (item.isMain()) {
									for (MobileBaseLayoutComponent component : sectionComponents.get(layoutId)) {
										if (item.getAssociateField().equals(component.getFieldName())) {
											// The dependent component is cast to LookupComponent,
											// so the cascade must only name lookup fields.
											LookupComponent lookup = (LookupComponent) component;
											String mainIdValue = lookup.getIdValue();
											lookup.setRelationField("");
											lookup.setValue("");
											lookup.setIdValue("");
											fetchCascade(layoutId, mainIdValue, lookup.getFieldName(), false, null);
										}
									}
								}
							}
							if (fetchAssociated) {
								applyCascade(layoutId, idValue, fieldName, source);
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Associate items fill the lookup named by mainField from the first result; main items set the
	 * filter of the lookup named by associateField. Example: relation field "region", idValue "42"
	 * and source text "North" give the filter "region='42'" and the shown filter "region='North'".
	 */
	private void applyCascade(final Integer layoutId, final String idValue, final String fieldName, final LookupComponent source) {
		RequestParams params = new RequestParams();
		params.put("id", idValue);
		params.put("fieldName", fieldName);
		params.put("entity", this.entityName);
		HttpUtils.post("mobileApp/getCascade", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				if (!JsonUtil.isValidJson(response)) {
					ToastUtils.showToast(context, "网络数据出错");
				} else {
					if (JsonUtil.hasError(response)) {
						ToastUtils.showToast(context, "引用数据获取失败");
					} else {
						Gson gson = new Gson();
						List<CascadeItem> cascades = ((LookupCascade) gson.fromJson(response, new TypeToken<LookupCascade>() {
						}.getType())).getCascade();
						if (cascades != null) {
							for (CascadeItem item : cascades) {
								if (item.isAssociate()) {
									for (MobileBaseLayoutComponent component : sectionComponents.get(layoutId)) {
										if (item.getMainField().equals(component.getFieldName())) {
											LookupComponent lookupComponent = (LookupComponent) component;
											List<CascadeResultItem> result = item.getResult();
											// An empty result leaves the lookup unchanged.
											if (!result.isEmpty()) {
												String value = result.get(0).getName();
												String id = result.get(0).getId();
												lookupComponent.setValue(value);
												// Sets the id and cascades onward when the new id
												// differs from a non-null current id, or when the
												// lookup has no relation filter; otherwise only the
												// text changes.
												if (!id.equals(lookupComponent.getIdValue()) && lookupComponent.getIdValue() != null
														|| TextUtils.isEmpty(lookupComponent.getRelationField())) {
													lookupComponent.setIdValue(id);
													applyCascade(layoutId, lookupComponent.getIdValue(), lookupComponent.getFieldName(),
															lookupComponent);
												}
											}
											// Only the first component matching the field is
											// updated.
											break;
										}
									}
								} else if (item.isMain()) {
									for (MobileBaseLayoutComponent component : sectionComponents.get(layoutId)) {
										if (item.getAssociateField().equals(component.getFieldName())) {
											LookupComponent lookupComponent = (LookupComponent) component;
											// 找到关联对象，设置关联对象过滤条件
											lookupComponent.setRelationField(item.getRelationField() + "='" + idValue + "'");
											lookupComponent.setRelationFieldShow(item.getRelationField() + "='" + source.getValue() + "'");
											break;
										}
									}
								}
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Null until initComponents succeeds with a layout; createRowView and onActivityResult check
	 * it before use.
	 */
	private LookupCallback lookupCallback;

}
