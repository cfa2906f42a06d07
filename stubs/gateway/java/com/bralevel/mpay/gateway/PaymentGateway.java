// Stand-in for the payment gateway, e-voucher and device-registration servers, which can't be had
// here. This file is the payment gateway's part: the accounts and the commands the app posts to
// AppUtils.serverUrl.
package com.bralevel.mpay.gateway;

import com.brasavex.AppUtils;
import com.brasavex.Hasher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The payment gateway: users with a wallet and current accounts, merchants and their pending
 * payment requests, parking fines, top-up and internet plans. Each form the app posts names its
 * request in "command"; the reply is {"<command>": {"status": "ok", ...}} or
 * {"<command>": {"status": "error", "reason": ...}}. Amounts are whole cents, sent as strings.
 *
 * Every request but none is checked the same way: the login must exist, the "pin" field must be
 * the user's PIN, and "checksum" must be what AppUtils.buildSignature gives for the fields the app
 * joins for that command: "empty" while the user has no certificate, else
 * hash(message + hash(certificate + PIN)).
 */
public class PaymentGateway {

    // Reasons sent back to the app (and shown by it), public so that tests can expect them.
    public static final String UNKNOWN_USER = "Unknown phone number. Call center: 1234";
    public static final String WRONG_PIN = "Invalid PIN. Please try again.";
    public static final String BAD_CHECKSUM = "Invalid request signature. Please log in again.";
    public static final String OTHER_DEVICE = "This account is registered on another device.";
    public static final String BAD_AMOUNT = "Invalid amount.";
    public static final String NO_FUNDS = "Insufficient balance.";
    public static final String UNKNOWN_DESTINATION = "The destination number has no Simba account.";
    public static final String SELF_PAYMENT = "You cannot send money to yourself.";
    public static final String UNKNOWN_ACCOUNT = "You have no such current account.";
    public static final String BAD_QUANTITY = "Invalid checkbook quantity.";
    public static final String UNKNOWN_MERCHANT = "Unknown merchant.";
    public static final String NO_PENDING = "No pending payments for this merchant.";
    public static final String UNKNOWN_REQUEST = "Unknown payment request.";
    public static final String AMOUNT_MISMATCH = "The amount does not match the request.";
    public static final String UNKNOWN_FINE = "No parking fine with this ticket and plate number.";
    public static final String FINE_PAID = "This parking fine has already been paid.";
    public static final String NOT_A_MOBILE = "This is not a mobile number we can recharge.";
    public static final String WRONG_OPERATOR = "The number does not belong to this operator.";
    public static final String UNKNOWN_PLAN = "Unknown plan.";
    public static final String UNKNOWN_TOPUP = "Unknown top-up amount.";
    public static final String UNKNOWN_PROVIDER = "Unknown provider.";
    public static final String LANDLINE_PLAN = "This plan is recharged through a landline number.";
    public static final String UNKNOWN_LANDLINE = "Unknown landline number.";
    public static final String NO_USERNAME = "Please enter the user name of the account.";
    public static final String MISSING_FIELDS = "Please fill all the required fields.";
    public static final String EMPTY_PIN = "The new PIN is empty.";
    public static final String UNKNOWN_COMMAND = "Unknown command: ";

    /** A refused request: its reason goes back to the app. */
    static class Refusal extends RuntimeException {
        Refusal(String reason) {
            super(reason);
        }
    }

    static class Account {
        String currency, number;
        long balance;
    }

    static class User {
        String login, pin, name, certificate;
        boolean first;
        long wallet;
        Map<String, Account> accounts = new LinkedHashMap<>(); // by upper-case currency
        List<JSONObject> history = new ArrayList<>();           // oldest first
    }

    static class PendingRequest {
        String id, login;
        long amount;
    }

    static class Merchant {
        String id, number, name, office;
        long balance;
        List<PendingRequest> requests = new ArrayList<>();
    }

    static class Fine {
        String ticket, plate, currency, paidBy;
        long amount;
        boolean paid;
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final List<Merchant> merchants = new ArrayList<>();
    private final List<Fine> fines = new ArrayList<>();
    private final JSONArray operators;
    private final JSONObject internet;
    private final long lbpPerUsd;

    private final List<Map<String, String>> checkbookRequests = new ArrayList<>();
    private final List<Map<String, String>> topups = new ArrayList<>();
    private final List<Map<String, String>> internetRecharges = new ArrayList<>();
    private final List<Map<String, String>> weddingGifts = new ArrayList<>();

    private long nextTransaction = 700001;
    private final SecureRandom random = new SecureRandom();

    /** A fresh state from the data file's JSON (see gateway-data.json). */
    public PaymentGateway(JSONObject data) throws JSONException {
        JSONArray us = data.getJSONArray("users");
        for (int i = 0; i < us.length(); i++) {
            JSONObject o = us.getJSONObject(i);
            User u = new User();
            u.login = o.getString("login");
            u.pin = o.getString("pin");
            u.name = o.optString("name", u.login);
            u.first = o.optBoolean("first", false);
            u.certificate = o.isNull("certificate") ? null : o.getString("certificate");
            u.wallet = o.getLong("wallet");
            JSONArray accs = o.optJSONArray("accounts");
            for (int j = 0; accs != null && j < accs.length(); j++) {
                JSONObject a = accs.getJSONObject(j);
                Account acc = new Account();
                acc.currency = a.getString("currency").toUpperCase(Locale.ROOT);
                acc.number = a.optString("number", "");
                acc.balance = a.getLong("balance");
                u.accounts.put(acc.currency, acc);
            }
            users.put(u.login, u);
        }
        JSONArray hist = data.optJSONArray("history");
        for (int i = 0; hist != null && i < hist.length(); i++) {
            JSONObject h = hist.getJSONObject(i);
            User u = users.get(h.getString("login"));
            if (u != null) {
                u.history.add(entry(h.getString("kind"), h.getString("type"), h.getString("date"),
                        h.getString("source_login"), h.getString("dest_login"), h.getLong("amount"),
                        h.getLong("balance"), h.optString("note", ""), h.optString("merchant_name", null),
                        newTransactionId()));
            }
        }
        JSONArray ms = data.getJSONArray("merchants");
        for (int i = 0; i < ms.length(); i++) {
            JSONObject o = ms.getJSONObject(i);
            Merchant m = new Merchant();
            m.id = o.getString("id");
            m.number = o.getString("number");
            m.name = o.getString("name");
            m.office = o.optString("office_name", "");
            m.balance = o.optLong("balance", 0);
            JSONArray rs = o.getJSONArray("requests");
            for (int j = 0; j < rs.length(); j++) {
                JSONObject r = rs.getJSONObject(j);
                PendingRequest p = new PendingRequest();
                p.id = r.getString("id");
                p.login = r.getString("login");
                p.amount = r.getLong("amount");
                m.requests.add(p);
            }
            merchants.add(m);
        }
        JSONArray fs = data.getJSONArray("fines");
        for (int i = 0; i < fs.length(); i++) {
            JSONObject o = fs.getJSONObject(i);
            Fine f = new Fine();
            f.ticket = o.getString("ticket");
            f.plate = o.getString("plate");
            f.amount = o.getLong("amount");
            f.currency = o.optString("currency", "USD");
            f.paid = o.optBoolean("paid", false);
            fines.add(f);
        }
        operators = data.getJSONArray("operators");
        internet = data.getJSONObject("internet");
        lbpPerUsd = data.optLong("lbp_per_usd", 1500);
    }

    // ------------------------------------------------------------------------------------------
    // The commands

    /** Handles one posted form; returns the whole reply, {"<command>": {...}}. */
    public synchronized JSONObject handle(Map<String, String> form) {
        String command = form.get("command");
        if (command == null || command.isEmpty()) {
            command = "error";
        }
        JSONObject body;
        try {
            body = dispatch(command, new Form(form));
        } catch (Refusal r) {
            body = new JSONObject();
            put(body, "status", "error");
            put(body, "reason", r.getMessage());
        } catch (JSONException e) {
            body = new JSONObject();
            put(body, "status", "error");
            put(body, "reason", "Server error: " + e.getMessage());
        }
        JSONObject reply = new JSONObject();
        put(reply, command, body);
        return reply;
    }

    /** The posted fields; a missing one reads as "". */
    static class Form {
        final Map<String, String> fields;

        Form(Map<String, String> fields) {
            this.fields = fields;
        }

        String get(String name) {
            String v = fields.get(name);
            return v == null ? "" : v;
        }
    }

    private JSONObject dispatch(String command, Form f) throws JSONException {
        String login = f.get("login"), pin = f.get("pin");
        switch (command) {
            case "validate": {
                User u = user(login);
                if (!u.pin.equals(pin)) throw new Refusal(WRONG_PIN);
                if (u.certificate != null && "empty".equals(f.get("checksum"))) {
                    throw new Refusal(OTHER_DEVICE);
                }
                checkSignature(u, login + pin, f.get("checksum"));
                return ok().put("first", u.first ? "true" : "false").put("name", u.name);
            }
            case "changepin": {
                String newPin = f.get("new_pin");
                User u = auth(f, login + pin + newPin + f.get("imei"));
                if (newPin.isEmpty()) throw new Refusal(EMPTY_PIN);
                u.pin = newPin;
                u.certificate = newCertificate();
                u.first = false;
                return ok().put("icertificate", u.certificate);
            }
            case "changedevice": {
                User u = auth(f, login + pin);
                u.certificate = null;
                return ok();
            }
            case "balance": {
                User u = auth(f, login + pin);
                return ok().put("balance", "" + u.wallet).put("currency", "usd");
            }
            case "pay":
                return pay(f);
            case "history": {
                User u = auth(f, login + pin + f.get("number"));
                int n = 20;
                try {
                    n = Integer.parseInt(f.get("number"));
                } catch (NumberFormatException e) {
                    // the default stands
                }
                JSONArray records = new JSONArray();
                for (int i = u.history.size() - 1; i >= 0 && records.length() < n; i--) {
                    records.put(u.history.get(i));
                }
                return ok().put("records", records);
            }
            case "get_balances": {
                User u = auth(f, login + pin);
                JSONObject r = ok().put("wallet", "" + u.wallet);
                Account usd = u.accounts.get("USD"), lbp = u.accounts.get("LBP");
                // usd_balance is read unconditionally by the app, lbp_balance only when present.
                r.put("usd_balance", "" + (usd == null ? 0 : usd.balance));
                if (lbp != null) r.put("lbp_balance", "" + lbp.balance);
                return r;
            }
            case "external_list": {
                User u = auth(f, login + pin);
                JSONArray records = new JSONArray();
                for (Account a : u.accounts.values()) {
                    records.put(new JSONObject().put("currency", a.currency.toLowerCase(Locale.ROOT))
                            .put("account_number", a.number).put("balance", "" + a.balance));
                }
                return ok().put("records", records);
            }
            case "chkbookrq": {
                String currency = f.get("bank_accounts"), quantity = f.get("quantity");
                User u = auth(f, login + pin + currency + quantity);
                Account a = account(u, currency);
                int q;
                try {
                    q = Integer.parseInt(quantity);
                } catch (NumberFormatException e) {
                    throw new Refusal(BAD_QUANTITY);
                }
                if (q < 1 || q > 3) throw new Refusal(BAD_QUANTITY);
                Map<String, String> rq = record("request_id", newTransactionId(), "login", u.login,
                        "account", a.currency, "account_number", a.number, "quantity", "" + q);
                checkbookRequests.add(rq);
                return ok().put("request_id", rq.get("request_id"));
            }
            case "transfer":
            case "reverse_transfer":
                return transfer(command.equals("transfer"), f);
            case "get_merchant_list": {
                User u = auth(f, login + pin);
                JSONArray records = new JSONArray();
                for (Merchant m : merchants) {
                    for (PendingRequest p : m.requests) {
                        if (p.login.equals(u.login)) {
                            records.put(new JSONObject().put("id", m.id).put("merchant info",
                                    new JSONObject().put("number", m.number).put("name", m.name)
                                            .put("office_name", m.office)));
                        }
                    }
                }
                return ok().put("records", records);
            }
            case "get_amount_list": {
                String number = f.get("merchant_number");
                User u = auth(f, login + pin + number);
                Merchant m = merchantByNumber(number);
                JSONArray records = new JSONArray();
                for (PendingRequest p : m.requests) {
                    if (p.login.equals(u.login)) {
                        records.put(new JSONObject().put("id", p.id).put("amount info",
                                new JSONObject().put("amount", "" + p.amount).put("currency", "usd")));
                    }
                }
                if (records.length() == 0) throw new Refusal(NO_PENDING);
                return ok().put("records", records);
            }
            case "pay_merchant":
                return payMerchant(f);
            case "cancel_payment": {
                String number = f.get("merchant_number"), id = f.get("id"), amount = f.get("amount");
                User u = auth(f, login + pin + number + amount + id);
                Merchant m = merchantByNumber(number);
                PendingRequest p = pending(m, u, id);
                m.requests.remove(p);
                return ok();
            }
            case "khouryhome_transfer":
                return weddingGift(f);
            case "get_fine_amount": {
                String ticket = f.get("ticket_number"), plate = f.get("plate_number");
                auth(f, login + pin + ticket + plate);
                Fine fine = fine(ticket, plate);
                return ok().put("fine_amount", "" + fine.amount).put("currency", fine.currency);
            }
            case "fine_payment": {
                String ticket = f.get("ticket_number"), plate = f.get("plate_number");
                User u = auth(f, login + pin + ticket + plate);
                Fine fine = fine(ticket, plate);
                debit(u, fine.amount);
                fine.paid = true;
                fine.paidBy = u.login;
                String tr = newTransactionId();
                u.history.add(entry("payment", "SRV_PARKING", now(), u.login, "PARKING", fine.amount,
                        u.wallet, "Parking fine " + fine.ticket, "Parking fines", tr));
                return ok().put("transaction_id", tr).put("balance", "" + u.wallet);
            }
            case "start_mobile_topup": {
                String dest = f.get("dest_number");
                auth(f, login + pin + dest);
                JSONObject operator = operatorOf(dest);
                JSONArray plans = new JSONArray();
                JSONArray ps = operator.getJSONArray("plans");
                for (int i = 0; i < ps.length(); i++) {
                    JSONObject p = ps.getJSONObject(i);
                    JSONArray amounts = new JSONArray();
                    JSONArray as = p.getJSONArray("amounts");
                    for (int j = 0; j < as.length(); j++) {
                        JSONObject a = as.getJSONObject(j);
                        amounts.put(new JSONObject().put("value", "" + a.getLong("value"))
                                .put("currency", "USD").put("validity", a.optString("validity", "")));
                    }
                    plans.put(new JSONObject().put("name", p.getString("name")).put("amounts", amounts));
                }
                return ok().put("provider", operator.getString("name"))
                        .put("dest_number", AppUtils.normalizePhone(digits(dest))).put("plans", plans);
            }
            case "mobiletopup":
                return mobileTopup(f);
            case "get_mobile_internet_plans_name": {
                auth(f, login + pin);
                JSONArray plans = new JSONArray();
                JSONArray ps = internet.getJSONArray("plans");
                for (int i = 0; i < ps.length(); i++) {
                    JSONObject p = ps.getJSONObject(i);
                    plans.put(new JSONObject().put("plan", p.getString("plan")).put("is_dsl", p.getString("is_dsl")));
                }
                JSONArray providers = new JSONArray().put(new JSONObject()
                        .put("name", internet.getString("provider")).put("plans", plans));
                return ok().put("providers", providers);
            }
            case "get_mobile_internet_plan_details": {
                String provider = f.get("provider");
                // The app signs login, PIN and provider, not the plan it also sends.
                auth(f, login + pin + provider);
                checkProvider(provider);
                JSONObject plan = internetPlan(f.get("plan"));
                if ("1".equals(plan.getString("is_dsl"))) throw new Refusal(LANDLINE_PLAN);
                JSONArray amounts = new JSONArray();
                JSONArray as = plan.getJSONArray("amounts");
                for (int i = 0; i < as.length(); i++) {
                    amounts.put(internetAmount(as.getJSONObject(i)));
                }
                return ok().put("amounts", amounts);
            }
            case "get_mobile_internet_user_details": {
                String planName = f.get("plan"), landline = f.get("landline");
                auth(f, login + pin + AppUtils.urlEncode(planName).replace("/[!'()*]/g", "escape") + landline);
                JSONObject plan = internetPlan(planName);
                if (!"1".equals(plan.getString("is_dsl"))) throw new Refusal(UNKNOWN_PLAN);
                String formatted = formatLandline(landline);
                String lnumber = subscriber(formatted);
                JSONObject amount = internetAmount(plan.getJSONArray("amounts").getJSONObject(0));
                amount.put("lnumber", lnumber).put("landline", formatted);
                return ok().put("amount", amount);
            }
            case "mobileinternet":
                return mobileInternet(f);
            default:
                throw new Refusal(UNKNOWN_COMMAND + command);
        }
    }

    private JSONObject pay(Form f) throws JSONException {
        String login = f.get("login"), pin = f.get("pin"), payTo = f.get("pay_to"),
                amount = f.get("amount"), note = f.get("note"), currency = f.get("currency");
        User u = auth(f, login + pin + payTo + amount
                + AppUtils.urlEncode(note).replace("/[!'()*]/g", "escape") + currency);
        long cents = cents(amount);
        if (!currency.equalsIgnoreCase("usd")) throw new Refusal(BAD_AMOUNT);
        User dest = users.get(AppUtils.normalizePhone(digits(payTo)));
        if (dest == null) throw new Refusal(UNKNOWN_DESTINATION);
        if (dest == u) throw new Refusal(SELF_PAYMENT);
        debit(u, cents);
        dest.wallet += cents;
        String tr = newTransactionId(), date = now();
        u.history.add(entry("payment", "P", date, u.login, dest.login, cents, u.wallet, note, null, tr));
        dest.history.add(entry("payment", "P", date, u.login, dest.login, cents, dest.wallet, note, null, tr));
        return ok().put("transaction_id", tr).put("balance", "" + u.wallet);
    }

    /** transfer: wallet to a current account; reverse_transfer: a current account to the wallet. */
    private JSONObject transfer(boolean toCurrent, Form f) throws JSONException {
        String login = f.get("login"), pin = f.get("pin"), amount = f.get("amount");
        String currency = toCurrent ? f.get("pay_to") : f.get("pay_from");
        User u = auth(f, login + pin + currency + amount);
        long cents = cents(amount); // the wallet's side, in USD cents
        Account a = account(u, currency);
        // The current account moves the same value in its own currency.
        long accountCents = a.currency.equals("LBP") ? cents * lbpPerUsd : cents;
        String tr = newTransactionId(), accountName = "Current " + a.currency;
        if (toCurrent) {
            debit(u, cents);
            a.balance += accountCents;
            u.history.add(entry("payment", "T", now(), u.login, accountName, cents, u.wallet,
                    "Transfer to " + accountName, null, tr));
        } else {
            if (a.balance < accountCents) throw new Refusal(NO_FUNDS);
            a.balance -= accountCents;
            u.wallet += cents;
            u.history.add(entry("payment", "TR", now(), accountName, u.login, cents, u.wallet,
                    "Transfer from " + accountName, null, tr));
        }
        return ok().put("transaction_id", tr).put("balance", "" + u.wallet)
                .put("account_balance", "" + a.balance);
    }

    private JSONObject payMerchant(Form f) throws JSONException {
        String login = f.get("login"), pin = f.get("pin"), number = f.get("pay_to"),
                amount = f.get("amount"), id = f.get("id");
        User u = auth(f, login + pin + number + amount + f.get("currency") + f.get("note") + id);
        Merchant m = merchantByNumber(number);
        PendingRequest p = pending(m, u, id);
        if (cents(amount) != p.amount) throw new Refusal(AMOUNT_MISMATCH);
        debit(u, p.amount);
        m.balance += p.amount;
        m.requests.remove(p);
        String tr = newTransactionId();
        u.history.add(entry("payment", "SRV_MERCHANT", now(), u.login, m.number, p.amount, u.wallet,
                f.get("note"), m.name, tr));
        return ok().put("operation_code", tr).put("transaction_id", tr).put("balance", "" + u.wallet);
    }

    private JSONObject weddingGift(Form f) throws JSONException {
        String login = f.get("login"), pin = f.get("pin"), groomLast = f.get("groom_last_name"),
                groomFirst = f.get("groom_first_name"), brideLast = f.get("bride_last_name"),
                brideFirst = f.get("bride_first_name"), date = f.get("wedding_date"), amount = f.get("amount");
        User u = auth(f, login + pin + groomLast + groomFirst + brideLast + brideFirst + date + amount);
        if (groomLast.isEmpty() || groomFirst.isEmpty() || brideLast.isEmpty() || brideFirst.isEmpty()
                || date.isEmpty()) {
            throw new Refusal(MISSING_FIELDS);
        }
        long cents = cents(amount);
        debit(u, cents);
        String tr = newTransactionId();
        weddingGifts.add(record("transaction_id", tr, "login", u.login, "groom", groomFirst + " " + groomLast,
                "bride", brideFirst + " " + brideLast, "wedding_date", date, "amount", "" + cents));
        u.history.add(entry("payment", "SRV_GIFT", now(), u.login, "KHOURY HOME", cents, u.wallet,
                "Wedding list " + groomLast + " & " + brideLast, "Khoury Home", tr));
        return ok().put("transaction_id", tr).put("balance", "" + u.wallet);
    }

    private JSONObject mobileTopup(Form f) throws JSONException {
        String login = f.get("login"), pin = f.get("pin"), dest = f.get("dest_number"),
                txtype = f.get("txtype"), amount = f.get("amount"), planName = f.get("plan"),
                validity = f.get("validity");
        User u = auth(f, login + pin + txtype + dest + amount + planName + validity);
        JSONObject operator = operatorOf(dest);
        if (!operator.getString("name").equalsIgnoreCase(txtype)) throw new Refusal(WRONG_OPERATOR);
        JSONObject plan = null;
        JSONArray ps = operator.getJSONArray("plans");
        for (int i = 0; i < ps.length(); i++) {
            if (ps.getJSONObject(i).getString("name").equals(planName)) plan = ps.getJSONObject(i);
        }
        if (plan == null) throw new Refusal(UNKNOWN_PLAN);
        long cents = cents(amount);
        boolean offered = false;
        JSONArray as = plan.getJSONArray("amounts");
        for (int i = 0; i < as.length(); i++) {
            offered |= as.getJSONObject(i).getLong("value") == cents;
        }
        if (!offered) throw new Refusal(UNKNOWN_TOPUP);
        debit(u, cents);
        String tr = newTransactionId(), number = AppUtils.normalizePhone(digits(dest));
        topups.add(record("transaction_id", tr, "login", u.login, "dest_number", number,
                "operator", operator.getString("name"), "plan", planName, "amount", "" + cents,
                "validity", validity));
        u.history.add(entry("payment", "SRV_TOPUP", now(), u.login, number, cents, u.wallet,
                operator.getString("name") + " " + planName, operator.getString("name"), tr));
        return ok().put("transaction_id", tr).put("balance", "" + u.wallet);
    }

    private JSONObject mobileInternet(Form f) throws JSONException {
        String login = f.get("login"), pin = f.get("pin"), provider = f.get("provider"),
                txtype = f.get("txtype"), amount = f.get("amount"), user = f.get("user"),
                landline = f.get("landline"), rechargePlan = f.get("rechargeplan");
        User u = auth(f, login + pin + AppUtils.urlEncode(txtype).replace("/[!'()*]/g", "escape") + amount
                + user + landline + rechargePlan);
        checkProvider(provider);
        // The plan is the one holding the recharge plan code; the app names it in txtype by its
        // name, or "ADSL" for "ADSL TRAFFIC".
        JSONObject plan = null, choice = null;
        JSONArray ps = internet.getJSONArray("plans");
        for (int i = 0; i < ps.length(); i++) {
            JSONArray as = ps.getJSONObject(i).getJSONArray("amounts");
            for (int j = 0; j < as.length(); j++) {
                if (as.getJSONObject(j).getString("rechargeplan").equals(rechargePlan)) {
                    plan = ps.getJSONObject(i);
                    choice = as.getJSONObject(j);
                }
            }
        }
        if (plan == null || !(txtype.equalsIgnoreCase(plan.getString("plan"))
                || txtype.equalsIgnoreCase(plan.optString("txtype", "")))) {
            throw new Refusal(UNKNOWN_PLAN);
        }
        long price = inclVat(choice.getLong("excl_vat_value"));
        if (cents(amount) != price) throw new Refusal(AMOUNT_MISMATCH);
        String account;
        if ("1".equals(plan.getString("is_dsl"))) {
            String formatted = formatLandline(landline);
            if (!subscriber(formatted).equals(user)) throw new Refusal(UNKNOWN_LANDLINE);
            account = formatted;
        } else {
            if (user.trim().isEmpty()) throw new Refusal(NO_USERNAME);
            account = user;
        }
        debit(u, price);
        String tr = newTransactionId();
        internetRecharges.add(record("transaction_id", tr, "login", u.login, "plan", plan.getString("plan"),
                "rechargeplan", rechargePlan, "account", account, "amount", "" + price));
        u.history.add(entry("payment", "SRV_INTERNET", now(), u.login, account, price, u.wallet,
                plan.getString("plan") + " " + choice.getString("label"), internet.getString("provider"), tr));
        return ok().put("transaction_id", tr).put("balance", "" + u.wallet);
    }

    // ------------------------------------------------------------------------------------------
    // Checks and look-ups

    private User user(String login) {
        User u = users.get(login);
        if (u == null) throw new Refusal(UNKNOWN_USER);
        return u;
    }

    /** The login, the PIN field, then the checksum over message. */
    private User auth(Form f, String message) {
        User u = user(f.get("login"));
        if (!u.pin.equals(f.get("pin"))) throw new Refusal(WRONG_PIN);
        checkSignature(u, message, f.get("checksum"));
        return u;
    }

    /** AppUtils.buildSignature's formula, with the PIN the server holds. */
    private void checkSignature(User u, String message, String checksum) {
        String expected = u.certificate == null ? "empty"
                : Hasher.hash(message + Hasher.hash(u.certificate + u.pin));
        if (!expected.equals(checksum)) throw new Refusal(BAD_CHECKSUM);
    }

    private static long cents(String amount) {
        long c;
        try {
            c = Long.parseLong(amount.trim());
        } catch (NumberFormatException e) {
            throw new Refusal(BAD_AMOUNT);
        }
        if (c <= 0) throw new Refusal(BAD_AMOUNT);
        return c;
    }

    private static void debit(User u, long cents) {
        if (u.wallet < cents) throw new Refusal(NO_FUNDS);
        u.wallet -= cents;
    }

    private static Account account(User u, String currency) {
        Account a = u.accounts.get(currency.toUpperCase(Locale.ROOT));
        if (a == null) throw new Refusal(UNKNOWN_ACCOUNT);
        return a;
    }

    private Merchant merchantByNumber(String number) {
        for (Merchant m : merchants) {
            if (m.number.equals(number)) return m;
        }
        throw new Refusal(UNKNOWN_MERCHANT);
    }

    private static PendingRequest pending(Merchant m, User u, String id) {
        for (PendingRequest p : m.requests) {
            if (p.id.equals(id) && p.login.equals(u.login)) return p;
        }
        throw new Refusal(UNKNOWN_REQUEST);
    }

    private Fine fine(String ticket, String plate) {
        for (Fine f : fines) {
            if (f.ticket.equalsIgnoreCase(ticket.trim()) && f.plate.equalsIgnoreCase(plate.trim())) {
                if (f.paid) throw new Refusal(FINE_PAID);
                return f;
            }
        }
        throw new Refusal(UNKNOWN_FINE);
    }

    /** The operator of a Lebanese mobile number: the one with the longest matching prefix. */
    private JSONObject operatorOf(String number) throws JSONException {
        String n = AppUtils.normalizePhone(digits(number));
        JSONObject best = null;
        int bestLength = 0;
        for (int i = 0; i < operators.length(); i++) {
            JSONArray prefixes = operators.getJSONObject(i).getJSONArray("prefixes");
            for (int j = 0; j < prefixes.length(); j++) {
                String p = prefixes.getString(j);
                if (n.startsWith(p) && p.length() > bestLength) {
                    best = operators.getJSONObject(i);
                    bestLength = p.length();
                }
            }
        }
        // 961 and 7 or 8 local digits
        if (best == null || n.length() < 10 || n.length() > 11) throw new Refusal(NOT_A_MOBILE);
        return best;
    }

    private void checkProvider(String provider) throws JSONException {
        if (!internet.getString("provider").equalsIgnoreCase(provider)) throw new Refusal(UNKNOWN_PROVIDER);
    }

    private JSONObject internetPlan(String name) throws JSONException {
        JSONArray ps = internet.getJSONArray("plans");
        for (int i = 0; i < ps.length(); i++) {
            if (ps.getJSONObject(i).getString("plan").equalsIgnoreCase(name)) return ps.getJSONObject(i);
        }
        throw new Refusal(UNKNOWN_PLAN);
    }

    private long inclVat(long excl) throws JSONException {
        return Math.round(excl * (100 + internet.getLong("vat_percent")) / 100.0);
    }

    /** One amount of an internet plan, as get_mobile_internet_plan_details lists it. */
    private JSONObject internetAmount(JSONObject a) throws JSONException {
        long excl = a.getLong("excl_vat_value");
        String vat = internet.getLong("vat_percent") + "% VAT";
        return new JSONObject().put("excl_vat_value", "" + excl).put("excl_vat", "excl. " + vat)
                .put("incl_vat", "incl. " + vat).put("label", a.getString("label")).put("currency", "USD")
                .put("rechargeplan", a.getString("rechargeplan")).put("incl_vat_value", "" + inclVat(excl));
    }

    /** The subscriber account of a landline in "01-234567" form. */
    private String subscriber(String formatted) throws JSONException {
        JSONArray ls = internet.getJSONArray("landlines");
        for (int i = 0; i < ls.length(); i++) {
            if (ls.getJSONObject(i).getString("landline").equals(formatted)) {
                return ls.getJSONObject(i).getString("lnumber");
            }
        }
        throw new Refusal(UNKNOWN_LANDLINE);
    }

    /** As InternetRechargeValidate formats it: digits, no 961 / 00961, a dash after two digits. */
    static String formatLandline(String landline) {
        String d = digits(landline);
        if (d.startsWith("00961")) d = d.substring(5);
        else if (d.startsWith("961")) d = d.substring(3);
        if (d.length() < 3) throw new Refusal(UNKNOWN_LANDLINE);
        return d.substring(0, 2) + "-" + d.substring(2);
    }

    private static String digits(String s) {
        return s.replaceAll("[^0-9]", "");
    }

    // ------------------------------------------------------------------------------------------
    // Small helpers

    private String newTransactionId() {
        return "" + nextTransaction++;
    }

    private String newCertificate() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private static JSONObject ok() {
        JSONObject o = new JSONObject();
        put(o, "status", "ok");
        return o;
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> record(String... keysAndValues) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) m.put(keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    /**
     * A history record as the app reads it: an object with exactly two keys, "payment" (or
     * "Correction") holding the details, and "id".
     */
    private JSONObject entry(String kind, String type, String date, String source, String dest, long amount,
                             long balance, String note, String merchantName, String code) {
        try {
            JSONObject d = new JSONObject().put("type", type).put("date", date).put("amount", "" + amount)
                    .put("balance", "" + balance).put("currency", "usd").put("source_login", source)
                    .put("dest_login", dest).put("note", note).put("transaction_code", code)
                    .put("source_account_name", nameOf(source))
                    .put("dest_account_type", users.containsKey(dest) ? "WALLET"
                            : dest.startsWith("Current ") ? "CURRENT" : "SERVICE");
            if (merchantName != null) d.put("merchant_name", merchantName);
            return new JSONObject().put(kind, d).put("id", code);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private String nameOf(String login) {
        User u = users.get(login);
        return u == null ? login : u.name;
    }

    // ------------------------------------------------------------------------------------------
    // What tests may read (and set)

    public synchronized long walletBalance(String login) {
        return user(login).wallet;
    }

    public synchronized void setWalletBalance(String login, long cents) {
        user(login).wallet = cents;
    }

    /** A current account's balance in its own currency's cents, or null without such account. */
    public synchronized Long accountBalance(String login, String currency) {
        Account a = user(login).accounts.get(currency.toUpperCase(Locale.ROOT));
        return a == null ? null : a.balance;
    }

    public synchronized String pin(String login) {
        return user(login).pin;
    }

    /** The certificate the server holds for the login's device, or null. */
    public synchronized String certificate(String login) {
        return user(login).certificate;
    }

    public synchronized boolean isFirstLogin(String login) {
        return user(login).first;
    }

    /** The login's history records, newest first, as the history command sends them. */
    public synchronized List<JSONObject> history(String login) {
        List<JSONObject> h = new ArrayList<>(user(login).history);
        Collections.reverse(h);
        return h;
    }

    /** Pending merchant requests of a login: id, merchant_id, merchant_number, merchant_name, amount. */
    public synchronized List<Map<String, String>> pendingRequests(String login) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Merchant m : merchants) {
            for (PendingRequest p : m.requests) {
                if (p.login.equals(login)) {
                    out.add(record("id", p.id, "merchant_id", m.id, "merchant_number", m.number,
                            "merchant_name", m.name, "amount", "" + p.amount));
                }
            }
        }
        return out;
    }

    public synchronized long merchantBalance(String merchantId) {
        for (Merchant m : merchants) {
            if (m.id.equals(merchantId)) return m.balance;
        }
        throw new IllegalArgumentException("no merchant " + merchantId);
    }

    public synchronized boolean isFinePaid(String ticket) {
        for (Fine f : fines) {
            if (f.ticket.equals(ticket)) return f.paid;
        }
        throw new IllegalArgumentException("no fine " + ticket);
    }

    /** Tickets paid, with who paid them: ticket → login ("" for fines paid before the start). */
    public synchronized Map<String, String> paidFines() {
        Map<String, String> out = new LinkedHashMap<>();
        for (Fine f : fines) {
            if (f.paid) out.put(f.ticket, f.paidBy == null ? "" : f.paidBy);
        }
        return out;
    }

    /** request_id, login, account (USD / LBP), account_number, quantity. */
    public synchronized List<Map<String, String>> checkbookRequests() {
        return new ArrayList<>(checkbookRequests);
    }

    /** transaction_id, login, dest_number, operator, plan, amount, validity. */
    public synchronized List<Map<String, String>> topups() {
        return new ArrayList<>(topups);
    }

    /** transaction_id, login, plan, rechargeplan, account (landline or user name), amount. */
    public synchronized List<Map<String, String>> internetRecharges() {
        return new ArrayList<>(internetRecharges);
    }

    /** transaction_id, login, groom, bride, wedding_date, amount. */
    public synchronized List<Map<String, String>> weddingGifts() {
        return new ArrayList<>(weddingGifts);
    }

    /** Logins of the users, in the data file's order. */
    public synchronized List<String> logins() {
        return new ArrayList<>(users.keySet());
    }
}
