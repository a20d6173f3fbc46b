/*
 * Robolectric tests that drive the app's screens through the cart, goods ordering, goods orders
 * and shipping addresses against the test server that AppRun.server() sets up before each test.
 * They check on-screen text, toasts, dialogs and started intents. Most steps click a view, take
 * the started intent with next() and start that screen with open(). Results between screens are
 * handed back by hand with receiveResult. The private helpers reach each screen the way a user
 * does: goods detail by id, the cart, orders and address manager from Mine, and the order screen
 * from the cart.
 */
package com.fennorio.android;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.fennorio.android.AppRun.FAILED;
import static com.fennorio.android.AppRun.await;
import static com.fennorio.android.AppRun.next;
import static com.fennorio.android.AppRun.open;
import static com.fennorio.android.AppRun.text;
import static com.fennorio.android.AppRun.texts;
import static com.fennorio.android.AppRun.told;
import static com.fennorio.android.StoreTest.alert;
import static com.fennorio.android.StoreTest.answer;
import static com.fennorio.android.StoreTest.carousel;
import static com.fennorio.android.StoreTest.get;
import static com.fennorio.android.StoreTest.mine;
import static com.fennorio.android.StoreTest.row;
import static com.fennorio.android.StoreTest.rows;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.fennorio.android.ui.MainActivity;
import com.fennorio.android.ui.PaymentActivity;
import com.fennorio.android.ui.ShipLocationActivity;
import com.fennorio.android.ui.SpecialOrdersFragment;
import com.fennorio.android.ui.SpecialProductDetailActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Goods, the cart, goods orders and shipping addresses. */
@RunWith(RobolectricTestRunner.class)
public class GoodsTest {

    /**
     * Product names as the detail, cart and order screens show them; rows are matched against
     * these exact strings.
     */
    private static final String TYRE = "米其林浩悦轮胎 205/55R16";
    private static final String OIL = "全合成机油 5W-40 4L";

    /**
     * Runs before every test, so each test starts from AppRun.server() rather than from a cart,
     * orders or addresses left by an earlier test.
     */
    @Before
    public void setUp() throws Exception {
        AppRun.server();
    }

    /**
     * Runs after every test: the payment test sets AppRun.paid(true), and this sets it back to
     * false even when that test fails midway.
     */
    @After
    public void tearDown() throws Exception {
        AppRun.paid(false);
    }

    // Goods and the cart.

    @Test
    public void goodsFromTheCarouselGoToTheCartWhichChargesTheirDeposit() throws Exception {
        // Carousel page 1 leads to the tyre's detail screen; the name is awaited because the
        // detail fills in after the screen opens, and the price is read only after that.
        Activity detail = carousel(AppRun.main(), 1);
        await(() -> text(detail, R.id.name).equals(TYRE));
        assertEquals("￥680.0", text(detail, R.id.price));
        // Two clicks on the same goods make one cart row with count 2, not two rows, which is why
        // the title reads (1) while the row's count is "2".
        detail.findViewById(R.id.add_to_cart).performClick();
        detail.findViewById(R.id.add_to_cart).performClick();
        assertEquals("已加入购物车", ShadowToast.getTextOfLatestToast());
        detail.findViewById(R.id.cart).performClick();
        Activity cart = open(next(detail));
        assertEquals("购物车(1)", text(cart, R.id.tv_common_btitle));
        // The subtotal is the deposit, not the price: two tyres at 680 would be 1360, yet the row
        // reads 200.0 and is marked as deposit only.
        assertEquals(asList(TYRE, "数量：", "2", "(仅定金) 小记: ￥200.0", "删除"), rows(cart.findViewById(R.id.products)).get(0));
    }

    @Test
    public void aCountChangesTheSubtotalAndTheCartWhileZeroRemovesAndNoneIsRefused() throws Exception {
        // add() fills the cart before login, and after login the cart in Mine still holds both
        // goods, so goods added while logged out are kept.
        add("56a1f0c2e4b0a1b2c3d40001");
        add("56a1f0c2e4b0a1b2c3d40002");
        AppRun.login();
        Activity cart = mine(R.id.mine_cart);
        // Row 1 is the oil; with count 4 its subtotal reads 50.0, which matches the 12.5 paid for
        // one oil in a later test (4 × 12.5 = 50).
        assertEquals(asList(OIL, "数量：", "4", "小记: ￥50.0", "删除"), texts(count(cart, 1, "4")));
        // An empty count is refused with a toast and nothing changes.
        count(cart, 1, "");
        assertEquals("请输入正确的数字", ShadowToast.getTextOfLatestToast());
        // A count of 0 on the tyre row removes it, and the title drops to (1).
        count(cart, 0, "0");
        assertEquals("购物车(1)", text(cart, R.id.tv_common_btitle));
        // Reopening the cart from Mine shows only the oil, still at 4, so both the removal and the
        // new count were kept and not only shown.
        assertEquals(asList(asList(OIL, "数量：", "4", "小记: ￥50.0", "删除")), rows(mine(R.id.mine_cart).findViewById(R.id.products)));
    }

    @Test
    public void removingOneThenEmptyingLeavesAnEmptyCart() throws Exception {
        add("56a1f0c2e4b0a1b2c3d40001");
        add("56a1f0c2e4b0a1b2c3d40002");
        AppRun.login();
        Activity cart = mine(R.id.mine_cart);
        ListView list = cart.findViewById(R.id.products);
        // Deleting a row asks first; only after the positive button does the title drop and the
        // oil move up to row 0.
        row(list, 0).findViewById(R.id.remove).performClick();
        answer("确定删除该商品?", BUTTON_POSITIVE);
        assertEquals("购物车(1)", text(cart, R.id.tv_common_btitle));
        assertEquals(OIL, rows(list).get(0).get(0));
        // The title bar's action clears the whole cart after its own confirm. The count then
        // leaves the title, the placeholder shows, checkout hides, and a cart opened again from
        // Mine is empty too.
        cart.findViewById(R.id.tv_common_baction).performClick();
        answer("确定清空购物车？", BUTTON_POSITIVE);
        assertEquals("购物车", text(cart, R.id.tv_common_btitle));
        assertEquals(View.VISIBLE, cart.findViewById(R.id.placeholder).getVisibility());
        assertEquals(View.GONE, cart.findViewById(R.id.checkout).getVisibility());
        assertEquals("购物车", text(mine(R.id.mine_cart), R.id.tv_common_btitle));
    }

    // Ordering goods.

    @Test
    public void anOrderIsPlacedOnTheServerForTheDepositsAndOffersPayment() throws Exception {
        // Login comes first here, so the cart and the order belong to the logged-in user from the
        // start.
        AppRun.login();
        Activity detail = carousel(AppRun.main(), 1);
        await(() -> text(detail, R.id.name).equals(TYRE));
        detail.findViewById(R.id.add_to_cart).performClick();
        detail.findViewById(R.id.add_to_cart).performClick();
        detail.findViewById(R.id.cart).performClick();
        Activity cart = open(next(detail));
        cart.findViewById(R.id.checkout).performClick();
        Activity order = open(next(cart));
        // The address is awaited because the order screen loads it after opening; receiver, phone
        // and address are joined by commas.
        await(() -> text(order, R.id.address).equals("张明,13800138000,武汉市洪山区珞喻路100号"));
        // Online 200.0 is the deposit; offline 1160.0 is the rest of 2 × 680 = 1360.
        assertEquals("总计:    线上支付￥200.0    线下支付￥1160.0", text(order, R.id.total));
        order.findViewById(R.id.checkout).performClick();
        // The positive answer starts the payment screen with the online amount, passed as the
        // string "200" with no decimals.
        answer("成功下单, 您需要在线支付: ￥200", BUTTON_POSITIVE);
        Intent pay = next(order);
        assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("200", pay.getStringExtra("orderAmount"));
        // Placing the order finishes the cart screen and empties the cart.
        assertTrue(cart.isFinishing());
        assertEquals("购物车", text(mine(R.id.mine_cart), R.id.tv_common_btitle));

        // The user's order list held two orders before, so it now holds three, with the new unpaid
        // tyre order first.
        ListView orders = orders();
        assertEquals(3, rows(orders).size());
        assertEquals(asList(TYRE, "待付款", ">"), rows(orders).get(0));
    }

    @Test
    public void anOrderRefusedForWantOfAnAddressKeepsTheCart() throws Exception {
        // The oil goes into the cart while logged out; loginWithoutAddress then signs in as the
        // user with no address.
        add("56a1f0c2e4b0a1b2c3d40002");
        loginWithoutAddress();
        Activity order = checkout();
        // The order screen shows a toast once it finds no address. Checkout is then stopped by an
        // alert, and the cart keeps its one item.
        await(() -> "您还没有添加地址哦！".equals(ShadowToast.getTextOfLatestToast()));
        order.findViewById(R.id.checkout).performClick();
        assertEquals("请先添加收货地址", alert());
        assertEquals("购物车(1)", text(mine(R.id.mine_cart), R.id.tv_common_btitle));
    }

    @Test
    public void anAddressPickedFromTheListGoesWithItsIdAndTheOrderCarriesIt() throws Exception {
        add("56a1f0c2e4b0a1b2c3d40002");
        AppRun.login();
        Activity order = checkout();
        await(() -> text(order, R.id.address).startsWith("张明"));
        order.findViewById(R.id.address_row).performClick();
        // forResult gives the intent the address row started for a result, so that same intent can
        // be passed back to receiveResult.
        Intent pick = AppRun.forResult(order).intent;
        Activity ship = open(pick);
        ListView list = ship.findViewById(R.id.lv_ship_addre);
        await(() -> rows(list).size() == 2);
        // Row 1 is the second address; picking it sets the screen's result intent, with the
        // address id under "id".
        list.performItemClick(row(list, 1), 1, 0);
        Intent picked = shadowOf(ship).getResultIntent();
        assertEquals("56a1f0c2e4b0a1b2c3d40502", picked.getStringExtra("id"));
        // Results are not routed between the two screens here, so the picked intent is handed to
        // the order screen by hand; its address line then shows the picked receiver.
        shadowOf(order).receiveResult(pick, Activity.RESULT_OK, picked);
        assertEquals("李芳,13700137000,武汉市江汉区解放大道200号", text(order, R.id.address));
        ((EditText) order.findViewById(R.id.comment)).setText("请放门卫室");
        order.findViewById(R.id.checkout).performClick();
        // The negative button declines payment, yet the order is placed, at 12.5 for the one oil.
        answer("成功下单, 您需要在线支付: ￥12.5", BUTTON_NEGATIVE);

        // The newest order is row 0, and its detail shows the picked receiver and the typed
        // comment, so both went to the server with the order.
        Activity detail = detail(orders(), 0);
        assertEquals("买家：李芳", text(detail, R.id.buyer));
        assertEquals("备注：请放门卫室", text(detail, R.id.note));
    }

    @Test
    public void aFailedOrderOrOrderListTellsAndKeepsTheCart() throws Exception {
        add("56a1f0c2e4b0a1b2c3d40002");
        AppRun.login();
        Activity order = checkout();
        await(() -> text(order, R.id.address).startsWith("张明"));
        // With the order endpoint set to fail, checkout reports FAILED and the cart keeps its
        // item.
        AppRun.fail("/v1/goods/order", true);
        order.findViewById(R.id.checkout).performClick();
        told(FAILED);
        assertEquals("购物车(1)", text(mine(R.id.mine_cart), R.id.tv_common_btitle));
        // A failing order list opened from Mine also reports FAILED, and afterwards waiting() is
        // false, so the failure does not leave a wait open.
        AppRun.fail("/v1/user/goodsorderlist", true);
        mine(R.id.mine_product_orders);
        told(FAILED);
        assertFalse(AppRun.waiting());
    }

    // Goods orders.

    @Test
    public void anUnpaidOrderShowsItsBuyerNoteAndAmountPaysAndTheListReloads() throws Exception {
        AppRun.login();
        ListView orders = orders();
        // Row 1 of the user's list is a paid oil order; row 0 is the unpaid order opened here,
        // with 400 to pay online.
        assertEquals(asList(OIL, "已付款", ">"), rows(orders).get(1));
        Activity detail = detail(orders, 0);
        assertEquals("买家：李芳", text(detail, R.id.buyer));
        assertEquals("备注：周末送货", text(detail, R.id.note));
        assertEquals("线上支付：￥400", text(detail, R.id.online));

        // The pay button starts the payment screen for a result; paid(true) is set before that
        // screen opens, so its own pay button ends in success.
        detail.findViewById(R.id.pay_button).performClick();
        Intent toPay = AppRun.forResult(detail).intent;
        AppRun.paid(true);
        Activity payment = open(toPay);
        payment.findViewById(R.id.pay_button).performClick();
        // Results go back by hand down the chain: the payment screen's result to the detail, which
        // then finishes, and the detail's result to the list screen.
        shadowOf(detail).receiveResult(toPay, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
        assertTrue(detail.isFinishing());
        Activity list = (Activity) orders.getContext();
        shadowOf(list).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        // On that result the list empties at once and then refills from the server, back to two
        // rows.
        assertEquals(0, rows(orders).size());
        await(() -> rows(orders).size() == 2);
    }

    @Test
    public void aPaidOrderOffersNoPayment() throws Exception {
        AppRun.login();
        // Row 1 is the paid order; its detail shows the status and hides the pay button.
        Activity detail = detail(orders(), 1);
        assertEquals("已付款", text(detail, R.id.status));
        assertEquals(View.GONE, detail.findViewById(R.id.pay_button).getVisibility());
    }

    /** Nothing in the app hosts SpecialOrdersFragment: the test puts it on the main screen. Its service tab reads Shops. */
    @Test
    public void theGoodsTabOfTheOrdersFragmentShowsTheUsersOrders() throws Exception {
        MainActivity main = AppRun.login();
        SpecialOrdersFragment tab = new SpecialOrdersFragment();
        Bundle arguments = new Bundle();
        // The argument "t" is set to 0 for the goods tab; commitNow adds the fragment at once, so
        // its view can be read on the next line.
        arguments.putInt("t", 0);
        tab.setArguments(arguments);
        main.getSupportFragmentManager().beginTransaction().replace(R.id.container, tab).commitNow();
        ListView list = tab.getView().findViewById(R.id.list);
        // The adapter is set only once the orders load, so the placeholder and the rows are
        // checked after that.
        await(() -> list.getAdapter() != null);
        assertEquals(View.GONE, tab.getView().findViewById(R.id.placeholder).getVisibility());
        assertEquals(asList(TYRE, "待付款"), rows(list).get(0).subList(0, 2));
        assertEquals(2, rows(list).size());
    }

    // Shipping addresses.

    @Test
    public void anAddressAddedFromMineJoinsTheUsersAddresses() throws Exception {
        AppRun.login();
        Activity add = addForm();
        // The post code is filled here, while the pick-list test leaves it out and still succeeds.
        fill(add, R.id.et_adshipaddre_receive, "王强", R.id.et_adshipaddre_location, "武汉市武昌区中北路8号",
                R.id.et_adshipaddre_post_code, "430071", R.id.et_adshipaddre_phone, "13600136000");
        add.findViewById(R.id.btn_addshipadre_submit).performClick();
        answer("地址添加成功", BUTTON_POSITIVE);
        // After the success dialog the form starts the address list, whose third row is the new
        // address: receiver, phone, address.
        ListView list = open(next(add)).findViewById(R.id.lv_ship_addre);
        await(() -> rows(list).size() == 3);
        assertEquals(asList("王强", "13600136000", "武汉市武昌区中北路8号"), rows(list).get(2));
    }

    @Test
    public void theAddFormWantsReceiverAddressAndPhoneAndARightPhone() throws Exception {
        AppRun.login();
        Activity add = addForm();
        // With a receiver and an address but no phone, submit gives the same alert that an order
        // without an address gives.
        fill(add, R.id.et_adshipaddre_receive, "王强", R.id.et_adshipaddre_location, "武汉市武昌区中北路8号");
        add.findViewById(R.id.btn_addshipadre_submit).performClick();
        assertEquals("请先添加收货地址", alert());
        // Only the phone is set now, while the receiver and address stay. This 10-digit number is
        // refused with a toast, where 11-digit 13600136000 passes in the other tests, and submit
        // stays enabled for another try.
        fill(add, R.id.et_adshipaddre_phone, "1360013600");
        add.findViewById(R.id.btn_addshipadre_submit).performClick();
        assertEquals("请输入正确格式的手机号码", ShadowToast.getTextOfLatestToast());
        assertTrue(add.findViewById(R.id.btn_addshipadre_submit).isEnabled());
    }

    @Test
    public void anEditIsKeptWhileAnEmptyReceiverIsRefused() throws Exception {
        AppRun.login();
        Activity manage = mine(R.id.mine_addresses);
        ListView list = manage.findViewById(R.id.lv_ship_addre);
        await(() -> rows(list).size() == 2);
        // A tap on row 1 opens the edit form filled with that address.
        list.performItemClick(row(list, 1), 1, 0);
        Activity edit = open(next(manage));
        assertEquals("李芳", text(edit, R.id.et_edshipaddre_receiver));
        // An empty receiver ends in the failure dialog.
        fill(edit, R.id.et_edshipaddre_receiver, "");
        edit.findViewById(R.id.btn_edshipaddre_submit).performClick();
        answer("地址修改失败", BUTTON_POSITIVE);
        fill(edit, R.id.et_edshipaddre_receiver, "李芳芳", R.id.et_edshipaddre_addre, "武汉市江岸区沿江大道1号");
        edit.findViewById(R.id.btn_edshipaddre_submit).performClick();
        answer("地址修改成功", BUTTON_POSITIVE);
        // After success the edit form starts the manager again. Row 1 carries the new receiver and
        // address and keeps its phone, which was not edited.
        ListView again = open(next(edit)).findViewById(R.id.lv_ship_addre);
        await(() -> rows(again).size() == 2);
        assertEquals(asList("李芳芳", "13700137000", "武汉市江岸区沿江大道1号"), rows(again).get(1));
    }

    @Test
    public void aLongPressDeletesTheAddressOnTheServer() throws Exception {
        AppRun.login();
        ListView list = mine(R.id.mine_addresses).findViewById(R.id.lv_ship_addre);
        await(() -> rows(list).size() == 2);
        // The long-click listener is called directly for row 0 at position 0.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
        answer("确定删除该地址", BUTTON_POSITIVE);
        // The row leaves the list as soon as the delete is confirmed, while the server's list is
        // polled until it holds one address.
        assertEquals("李芳", rows(list).get(0).get(0));
        await(() -> new JSONObject(get("http://api.shop.example/v1/user/addresses?uid=" + AppRun.UID)).getJSONArray("data").length() == 1);
    }

    @Test
    public void anAddressAddedFromTheOrdersPickListShowsThere() throws Exception {
        add("56a1f0c2e4b0a1b2c3d40002");
        AppRun.login();
        Activity order = checkout();
        order.findViewById(R.id.address_row).performClick();
        // Built with a controller so that its lifecycle can be driven later, using the intent the
        // address row started.
        ActivityController<ShipLocationActivity> ship = Robolectric.buildActivity(ShipLocationActivity.class,
                AppRun.forResult(order).intent).setup();
        ListView list = (ListView) ship.get().findViewById(R.id.lv_ship_addre);
        await(() -> rows(list).size() == 2);
        // The title action of the address list starts the add form.
        ship.get().findViewById(R.id.tv_common_baction).performClick();
        Activity add = open(next(ship.get()));
        fill(add, R.id.et_adshipaddre_receive, "王强", R.id.et_adshipaddre_location, "武汉市武昌区中北路8号",
                R.id.et_adshipaddre_phone, "13600136000");
        add.findViewById(R.id.btn_addshipadre_submit).performClick();
        answer("地址添加成功", BUTTON_POSITIVE);
        assertTrue(add.isFinishing());
        // The add form only finishes and hands no result back here, so the pause, stop and restart
        // cycle is what brings the list to three rows.
        ship.pause().stop().restart();
        await(() -> rows(list).size() == 3);
    }

    @Test
    public void aFailedAddressLoadEndsItsDialogAndTells() throws Exception {
        add("56a1f0c2e4b0a1b2c3d40002");
        AppRun.login();
        // With the address endpoint failing, three screens that load addresses each report FAILED:
        // the manager in Mine, the address list opened directly, and the order screen.
        AppRun.fail("/v1/user/addresses", true);
        Activity manage = mine(R.id.mine_addresses);
        told(FAILED);
        assertFalse(AppRun.waiting());
        open(new Intent(manage, ShipLocationActivity.class));
        told(FAILED);
        assertFalse(AppRun.waiting());
        checkout();
        told(FAILED);
    }

    @Test
    public void theAddressManagerReloadsWhenAScreenItStartedReturnsDone() throws Exception {
        AppRun.login();
        Activity manage = mine(R.id.mine_addresses);
        ListView list = manage.findViewById(R.id.lv_ship_addre);
        await(() -> rows(list).size() == 2);
        manage.findViewById(R.id.tv_manaddr_add).performClick();
        // The address is deleted on the server by a direct call before any result comes back, so
        // only a reload can show one row; RESULT_OK with an empty intent brings that reload.
        Intent toAdd = AppRun.forResult(manage).intent;
        get("http://api.shop.example/v1/user/deladdress?uid=" + AppRun.UID + "&aid=56a1f0c2e4b0a1b2c3d40501");
        shadowOf(manage).receiveResult(toAdd, Activity.RESULT_OK, new Intent());
        await(() -> rows(list).size() == 1);
        assertEquals("李芳", rows(list).get(0).get(0));
    }

    // Helpers.

    /** Logs in as the second seeded user, who has no address. */
    private static void loginWithoutAddress() throws Exception {
        MainActivity main = AppRun.main();
        // Opening Mine while logged out starts the login screen.
        main.selectMyTab(null);
        Activity login = open(next(main));
        fill(login, R.id.et_login_phone, "13900139000", R.id.et_login_password, "654321");
        login.findViewById(R.id.btn_login).performClick();
        // next(login) takes the intent that login starts; the helper returns without opening it.
        next(login);
    }

    /** Puts goods in the cart from their detail screen, opened as the home carousel opens it. */
    private static void add(String id) throws Exception {
        // The id goes under "PRODUCT_ID", the extra that the carousel's goods items carry.
        Activity detail = open(new Intent(RuntimeEnvironment.getApplication(), SpecialProductDetailActivity.class).putExtra("PRODUCT_ID", id));
        // Waits until any name shows before adding, so the click lands on loaded goods.
        await(() -> text(detail, R.id.name).length() > 0);
        detail.findViewById(R.id.add_to_cart).performClick();
    }

    /** Types a count into a cart row and presses the update button; returns the row. */
    private static View count(Activity cart, int position, String count) {
        View row = row(cart.findViewById(R.id.products), position);
        EditText field = row.findViewById(R.id.item_count);
        // A down touch reaches the field before the text is set, as a tap would. The update button
        // belongs to the cart screen, not to the row.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        field.setText(count);
        cart.findViewById(R.id.update_count).performClick();
        // The caller reads this same row view after the update has run.
        return row;
    }

    /** The order screen, from the cart in Mine. */
    private static Activity checkout() throws Exception {
        Activity cart = mine(R.id.mine_cart);
        // Needs a non-empty cart, since an empty cart hides checkout.
        cart.findViewById(R.id.checkout).performClick();
        return open(next(cart));
    }

    /** The goods orders list from Mine, loaded. */
    private static ListView orders() throws Exception {
        // The list in Mine is a pull-to-refresh wrapper; getRefreshableView gives the inner
        // ListView that holds the rows.
        ListView list = ((PullToRefreshListView) mine(R.id.mine_product_orders).findViewById(R.id.list)).getRefreshableView();
        // Returns only after at least one row has arrived, so callers can index rows at once.
        await(() -> rows(list).size() > 0);
        return list;
    }

    /** The detail of the order in that row. */
    private static Activity detail(ListView orders, int position) throws Exception {
        // The row's header is the tap target; the list's context is the activity that starts the
        // detail, so next() is read from it.
        row(orders, position).findViewById(R.id.header).performClick();
        return open(next((Activity) orders.getContext()));
    }

    /** The add form, from the address manager in Mine. */
    private static Activity addForm() throws Exception {
        Activity manage = mine(R.id.mine_addresses);
        manage.findViewById(R.id.tv_manaddr_add).performClick();
        return open(next(manage));
    }

    /** Types into fields: an id, its text, and so on. */
    private static void fill(Activity activity, Object... fields) {
        // Even positions hold view ids and odd ones their texts. An odd-length array throws
        // ArrayIndexOutOfBoundsException, and wrong types throw ClassCastException.
        for (int i = 0; i < fields.length; i += 2) {
            ((EditText) activity.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        }
    }
}
