// WebSQL (openDatabase) over the shell's SQLite databases (AndroidShell)
(function () {
  function Database(name) {
    this.name = name;
  }

  function Transaction(db) {
    this.db = db;
    this.error = null;
  }

  Transaction.prototype.executeSql = function (sql, params, ok, err) {
    var out = AndroidShell.ExecuteQuery(this.db.name, sql, JSON.stringify(params || []));
    var res = out ? JSON.parse(out) : [];
    if (typeof res == "string") {
      var e = { code: 0, message: res };
      if (!err || err(this, e) !== false) this.error = e;
      return;
    }
    var cols = res[0] || [], rows = [];
    for (var r = 1; r < res.length; r++) {
      var row = {};
      for (var c = 0; c < cols.length; c++) row[cols[c]] = res[r][c];
      rows.push(row);
    }
    var rs = {
      rows: { length: rows.length, item: function (i) { return rows[i]; } },
      rowsAffected: /^\s*(insert|update|delete|replace)\b/i.test(sql) ? AndroidShell.RowsAffected(this.db.name) : 0
    };
    if (ok) ok(this, rs);
  };

  Database.prototype.transaction = function (callback, errorCallback, successCallback) {
    var tx = new Transaction(this);
    AndroidShell.BeginTransaction(this.name);
    try {
      callback(tx);
    } catch (e) {
      tx.error = e;
    }
    if (!tx.error) AndroidShell.CommitTransaction(this.name);
    AndroidShell.EndTransaction(this.name);
    if (tx.error) {
      if (errorCallback) errorCallback(tx.error);
    } else if (successCallback) successCallback();
  };
  Database.prototype.readTransaction = Database.prototype.transaction;

  window.openDatabase = function (name, version, displayName, size) {
    AndroidShell.OpenDatabase(name, version, displayName, size);
    return new Database(name);
  };
})();
