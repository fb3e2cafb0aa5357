// The business rule script library: the functions rule scripts and the script text RuleUtil builds call.
// Each hands its work to the run's built-in functions, $rulefunction (RuleFunctionManager).

// The arguments from the index on, as an array; __texts gives all of them as text.
function __args(args, from) {
    return Array.prototype.slice.call(args, from || 0);
}

function __texts(args) {
    return __args(args).map(function (a) { return String(a); });
}

// RUNS("A@3=A@1+A@2", ...): writes each target cell of the current scope with the value of its expression.
function RUNS() {
    $rulefunction.runs(__texts(arguments));
}

// DATA("A@1") is the cell of the running model; DATA(model, "A@1") the cell of the named model.
function DATA(model, expression) {
    return arguments.length > 1 ? $rulefunction.data(model, expression) : $rulefunction.data(model);
}

// DGET(model, "dim@member,...") reads one cell now; model "" is the running model.
function DGET(model, expression) {
    return $rulefunction.dget(model, expression);
}

// SCOPE(INCLUDE(...), EXCLUDE(...), ...) sets the cells the following RUNS work on.
function SCOPE() {
    return $rulefunction.scope(__args(arguments));
}

function INCLUDE(dim) {
    return $rulefunction.include(dim, __args(arguments, 1));
}

function EXCLUDE(dim) {
    return $rulefunction.exclude(dim, __args(arguments, 1));
}

// DIMMEMBER(view, member, range, type): a member of a scope and the range of members around it.
function DIMMEMBER(viewNumber, memberNumber, range, type) {
    return $rulefunction.rangeMember(viewNumber, memberNumber, range, type);
}

function MID() {
    return $rulefunction.mid(__texts(arguments));
}

function ROUND() {
    return $rulefunction.round(__texts(arguments));
}

function ABS() {
    return $rulefunction.abs(__texts(arguments));
}

function LIKE() {
    return $rulefunction.like(__texts(arguments));
}

function AND() {
    return $rulefunction.and(__args(arguments));
}

function OR() {
    return $rulefunction.or(__args(arguments));
}

// LOG(data) writes a line to the rule's run log.
function LOG(data) {
    return $rulefunction.log(data);
}
