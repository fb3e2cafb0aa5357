/*
 * Opens member selection dialogs, either from a basedata field's F7 event or directly on a form
 * view. The static openF7, openF8 and openF8Float entry points hand off to three shared,
 * field-less opener objects: F7 opens a list form, F8 opens a plain form with the F8 form id, and
 * F8Float uses the floating F8 form id. Every opener checks the parameter and then serialises it
 * to JSON as a custom parameter, so changes to it must be made before opening. It also makes the
 * dialog modal at 1200x750 and, for list forms, copies in the parameter's filters and order.
 */
package kd.epm.epbs.business.member.f7;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.util.IDUtils;

import org.jetbrains.annotations.NotNull;

/**
 * F7工具类
 */
public abstract class NewF7Utils {
  private static final Log log = LogFactory.getLog(NewF7Utils.class);

  /**
   * Source method names compared with evt.getSourceMethod() in F7.open; only these three calls get
   * the extra view or root filters.
   */
  private static final String F7_LOOKUP_LIST = "getLookUpList",
      F7_SET_BY_ID = "setItemByIdFromClient", F7_SET_BY_NUM = "setItemByNumber";

  /**
   * The openers have no fields, so one instance of each kind serves every call.
   */
  protected static final F7 F7 = new F7();
  protected static final F8 F8 = new F8();
  protected static final F8Float F8Float = new F8Float();

  /**
   * 打开成员F7数据选择框
   *
   * @param evt
   * @param f7Param
   */
  public static void openF7(@NotNull final BeforeF7SelectEvent evt,
      @NotNull final AbstractMemberF7Parameter f7Param) {
    F7.open(evt, f7Param, null);
  }

  /**
   * 打开成员F7数据选择框
   *
   * @param evt
   * @param f7Param
   * @param closeCallBack
   */
  public static void openF7(@NotNull final BeforeF7SelectEvent evt,
      @NotNull final AbstractMemberF7Parameter f7Param, final CloseCallBack closeCallBack) {
    F7.open(evt, f7Param, closeCallBack);
  }

  /**
   * 打开F7弹出框
   *
   * @param f7Param
   * @param closeCallBack
   */
  public static void openF7(@NotNull final IFormView view, @NotNull final AbstractMemberF7Parameter f7Param,
      @NotNull final CloseCallBack closeCallBack) {
    F7.open(view, f7Param, closeCallBack);
  }

  /**
   * 打开成员F8单选
   *
   * @param evt
   * @param f7Param
   */
  public static void openF8(@NotNull final BeforeF7SelectEvent evt,
      @NotNull final AbstractMemberF7Parameter f7Param) {
    // This event variant leaves the function type as it is, while the two view variants below set
    // it to 1.
    f7Param.initF8();
    F8.open(evt, f7Param, null);
  }

  /**
   * 打开成员F8多选
   */
  public static void openF8(@NotNull IFormView view, @NotNull final AbstractMemberF7Parameter f7Param,
      @NotNull final CloseCallBack closeCallBack) {
    // Set after initF8 and before open, so both changes are in the JSON written by
    // dealListShowParameter.
    f7Param.initF8();
    f7Param.setFunctionType(1);
    F8.open(view, f7Param, closeCallBack);
  }

  /**
   * 打开浮动成员F8多选
   */
  public static void openF8Float(@NotNull IFormView view, @NotNull final AbstractMemberF7Parameter f7Param,
      @NotNull final CloseCallBack closeCallBack) {
    f7Param.initF8();
    f7Param.setFunctionType(1);
    F8Float.open(view, f7Param, closeCallBack);
  }

  /**
   * 处理showParameter
   *
   * @param showParameter
   * @param f7Param
   * @param closeCallBack
   */
  private static void dealListShowParameter(@NotNull final FormShowParameter showParameter,
      @NotNull final AbstractMemberF7Parameter f7Param, final CloseCallBack closeCallBack) {
    // Preselected rows only apply to list forms; F8's plain FormShowParameter skips this.
    if (showParameter instanceof ListShowParameter) {
      dealSelectRows((ListShowParameter) showParameter, f7Param);
    }
    // The concrete class name goes next to the JSON, as fastjson's default output records no type
    // name.
    final String _f7ParamStr = JSON.toJSONString(f7Param);
    log.info("f7Parameter-" + _f7ParamStr);
    showParameter.setCustomParam("Member_F7_Param", _f7ParamStr);
    showParameter.setCustomParam("Member_F7_Param_ClassName", f7Param.getClass().getTypeName());
    showParameter.getOpenStyle().setShowType(ShowType.Modal);
    showParameter.setShowTitle(false);
    // Lookup mode and multi-select are list options only; multi-select follows the parameter.
    if (showParameter instanceof ListShowParameter) {
      ((ListShowParameter) showParameter).setLookUp(true);
      ((ListShowParameter) showParameter).setShowUsed(false);
      ((ListShowParameter) showParameter).setShowApproved(false);
      ((ListShowParameter) showParameter).setMultiSelect(f7Param.isMultiSelect());
    }
    // A null callback leaves whatever callback the show parameter already has.
    if (closeCallBack != null) {
      showParameter.setCloseCallBack(closeCallBack);
    }
    final StyleCss css = new StyleCss();
    css.setWidth("1200px");
    css.setHeight("750px");
    showParameter.getOpenStyle().setInlineStyleCss(css);
  }

  /**
   * 处理showParameter-基础数据列表模式
   *
   * @param parameter
   */
  public static void dealListShowParameter(@NotNull final FormShowParameter parameter) {
    parameter.setShowTitle(false);
    final StyleCss css = new StyleCss();
    css.setWidth("1200px");
    css.setHeight("750px");
    parameter.getOpenStyle().setInlineStyleCss(css);
  }

  /**
   * 通过参数封装选择行
   *
   * @param showParameter
   * @param f7Param
   */
  private static void dealSelectRows(final ListShowParameter showParameter,
      final AbstractMemberF7Parameter f7Param) {
    // Replaces any existing preselection: multi-select copies all rows, single select only the
    // first, so rows [A, B] give just A.
    final ListSelectedRowCollection selectedRows = showParameter.getListSelectedRowCollection();
    selectedRows.clear();
    final ListSelectedRowCollection listSelectedRows = f7Param.selectedListRows();
    if (CollectionUtils.isNotEmpty(listSelectedRows)) {
      if (f7Param.isMultiSelect()) {
        selectedRows.addAll(listSelectedRows);
      } else {
        selectedRows.add(listSelectedRows.get(0));
      }
    }
  }

  /**
   * 通过参数封装选择行
   *
   * @param showParameter
   * @param event
   */
  public static void dealSelectRows(final ListShowParameter showParameter,
      BeforeF7SelectEvent event) {
    // Preselects the field's current value by its "id" when it is a DynamicObject; any other value
    // leaves the selection empty.
    ListSelectedRowCollection selectedRows = showParameter.getListSelectedRowCollection();
    selectedRows.clear();
    if (event.getOriginalValue() instanceof DynamicObject) {
      DynamicObject _obj = (DynamicObject) event.getOriginalValue();
      selectedRows.add(new ListSelectedRow(_obj.getLong("id")));
    }
  }

  /**
   * 不能选根节点
   *
   * @param filters
   * @param f7Param
   */
  public static void cantSelectRoot(@NotNull final List<QFilter> filters, @NotNull final AbstractMemberF7Parameter f7Param) {
    // Keeps rows whose number differs from the dimension number or whose level is above 1, so only
    // a level-1 row with the dimension's number is excluded.
    if (!f7Param.isCanSelectRoot()) {
      filters.add(new QFilter("number", "!=", f7Param.getDimensionNumber()).or("level", ">", 1));
    }
  }

  public static CloseCallBack closeCallBack(IFormPlugin plugin, String actionId) {
    return new CloseCallBack(plugin, actionId);
  }

  /**
   * Collects ids into an insertion-ordered set, which removes duplicates; other value types are
   * ignored. An empty result leaves the parameter's selected ids unchanged.
   */
  private static void loadFromBaseDataEdit(final AbstractMemberF7Parameter f7Param, final Object value) {
    if (f7Param == null || value == null) {
      return;
    }
    final Set<Long> ids = Sets.newLinkedHashSet();
    if (value instanceof ListSelectedRowCollection) {
      final ListSelectedRowCollection _rows = (ListSelectedRowCollection) value;
      for (final ListSelectedRow _row : _rows) {
        ids.add(IDUtils.toLong(_row.getPrimaryKeyValue()));
      }
    } else if (value instanceof DynamicObject) {
      ids.add(((DynamicObject) value).getLong("id"));
    } else if (value instanceof DynamicObjectCollection) {
      final DynamicObjectCollection _objs = (DynamicObjectCollection) value;
      for (final DynamicObject _obj : _objs) {
        // Each row of a collection value is read through its fbasedataid_id field, not "id".
        ids.add(_obj.getLong("fbasedataid_id"));
      }
    } else if (value instanceof Long) {
      ids.add((Long) value);
    }
    // 指定OD的基础资料值到成员维
    if (!ids.isEmpty()) {
      f7Param.setSelectIds(ids);
    }
  }

  /**
   * 成员基础资料单选F7
   */

  public static class F7 {
    /**
     * 打开成员F7数据选择框
     *
     * @param evt
     * @param f7Param
     */
    public void open(@NotNull final BeforeF7SelectEvent evt,
                     @NotNull final AbstractMemberF7Parameter f7Param) {
      open(evt, f7Param, null);
    }

    /**
     * 打开成员F7数据选择框
     *
     * @param evt
     * @param f7Param
     * @param closeCallBack
     */
    public void open(@NotNull final BeforeF7SelectEvent evt,
                     @NotNull final AbstractMemberF7Parameter f7Param, final CloseCallBack closeCallBack) {
      // Apart from check, nothing happens unless the source is a BasedataEdit.
      f7Param.check();
      if (evt.getSource() instanceof BasedataEdit) {
        final BasedataEdit basedataEdit = (BasedataEdit) evt.getSource();
        NewF7Utils.loadFromBaseDataEdit(f7Param, evt.getOriginalValue());
        // Uses the event's own show parameter, so getShowParameter is not called on this path; a
        // non-list parameter throws ClassCastException.
        final ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        // getShowFormId is overridable, so F8 and F8Float still substitute their own form id here.
        showParameter.setFormId(getShowFormId(f7Param));
        NewF7Utils.dealListShowParameter(showParameter, f7Param, closeCallBack);
        // The list's filter list is edited in place: the parameter's filters plus the field's
        // search filter replace what was there.
        final List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
        filters.clear();
        filters.addAll(f7Param.listFilter().toList());
        if (basedataEdit.getSearchFilter() != null) {
          filters.add(basedataEdit.getSearchFilter());
        }
        showParameter.getListFilterParameter().setOrderBy(f7Param.getOrderBy());
        if (F7_LOOKUP_LIST.equals(evt.getSourceMethod())
            || F7_SET_BY_ID.equals(evt.getSourceMethod())
            || F7_SET_BY_NUM.equals(evt.getSourceMethod())) {
          if (f7Param.isView()) {
            if (F7_LOOKUP_LIST.equals(evt.getSourceMethod())) {
              filters.clear();
              // Id 0 makes the lookup list return nothing; typed searches are answered by the
              // registered fuzzy search listener instead.
              filters.add(new QFilter("id", "=", 0L));   // 模糊搜索的时候不全查询，返回为空
              basedataEdit.addBasedataFuzzySearchListener(NewF7FuzzySearchListener.getInstance(f7Param));
            } else {
              // Takes at most 100 member ids under the current filters and replaces the filters
              // with an id IN list.
              DynamicObjectCollection query = QueryServiceHelper.query(f7Param.getEntityNumber(), "memberid", filters.toArray(new QFilter[0]), f7Param.getOrderBy(),100);
              List<Long> memberIds = query.stream().map(d -> d.getLong("memberid")).collect(Collectors.toList());
              if (memberIds.isEmpty()) {
                // A placeholder 0 keeps the IN list non-empty when no member matched.
                memberIds.add(0L);
              }
              filters.clear();
              filters.add(new QFilter("id", "in", memberIds));
            }
          } else {
            // Outside view mode, these three calls only add the root exclusion.
            NewF7Utils.cantSelectRoot(filters, f7Param);
          }
        }
      }
    }

    /**
     * 打开F7弹出框
     *
     * @param f7Param
     * @param closeCallBack
     */
    @SuppressWarnings("unchecked")
    public void open(@NotNull IFormView view, @NotNull final AbstractMemberF7Parameter f7Param,
        @NotNull final CloseCallBack closeCallBack) {
      // No field is involved here, so there is no search filter, root exclusion or preselection
      // from a current value. The page id joins the view's page id, the dimension id and a
      // generated id, so each open gets its own page.
      f7Param.check();

      FormShowParameter showParameter = getShowParameter();
      String pageId = view.getPageId() + "_" + f7Param.getDimensionId() + "_" + DBServiceHelper.genStringId();
      showParameter.setPageId(pageId);
      NewF7Utils.dealListShowParameter(showParameter, f7Param, closeCallBack);
      showParameter.setFormId(getShowFormId(f7Param));
      // F8's plain form parameter skips this, so its filters and order travel only inside the JSON
      // parameter.
      if (showParameter instanceof ListShowParameter) {
        List<QFilter> filters = ((ListShowParameter)showParameter).getListFilterParameter().getQFilters();
        filters.clear();
        filters.addAll(f7Param.listFilter().toList());
        ((ListShowParameter)showParameter).getListFilterParameter().setOrderBy(f7Param.getOrderBy());
      }
      view.showForm(showParameter);
    }

    /**
     * Overridden by F8 to open a plain form instead of a list.
     */
    protected FormShowParameter getShowParameter() {
      return new ListShowParameter();
    }

    protected String getShowFormId(AbstractMemberF7Parameter f7Param) {
      return f7Param.getF7FormId();
    }
  }

  /**
   * 成员基础资料多选f8
   */
  public static class F8 extends F7 {
    /**
     * A plain form means dealListShowParameter skips preselection and list options, and the
     * view-based open sets no list filters.
     */
    @Override
    protected FormShowParameter getShowParameter() {
      return new FormShowParameter();
    }
    @Override
    protected String getShowFormId(AbstractMemberF7Parameter f7Param) {
      return f7Param.getF8FormId();
    }
  }

  /**
   * 成员基础资料多选浮动f8
   *
   */
  public static class F8Float extends F8 {
    /**
     * Inherits F8's plain form parameter and changes only the form id.
     */
    @Override
    protected String getShowFormId(AbstractMemberF7Parameter f7Param) {
      return f7Param.getF8FloatFormId();
    }
  }
}
