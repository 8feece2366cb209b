/*
 * ECMAScript 5 grammar for ANTLR 4 (Java target).
 *
 * Derived from the ECMAScript grammar of the public ANTLR grammars-v4 collection
 * (https://github.com/antlr/grammars-v4, javascript/ecmascript/ECMAScript.g4), which carries
 * the following notice:
 *
 * The MIT License (MIT)
 *
 * Copyright (c) 2014 by Bart Kiers
 *
 * Permission is hereby granted, free of charge, to any person
 * obtaining a copy of this software and associated documentation
 * files (the "Software"), to deal in the Software without
 * restriction, including without limitation the rights to use,
 * copy, modify, merge, publish, distribute, sublicense, and/or sell
 * copies of the Software, and to permit persons to whom the
 * Software is furnished to do so, subject to the following
 * conditions:
 *
 * The above copyright notice and this permission notice shall be
 * included in all copies or substantial portions of the Software.
 *
 * THE SOFTWARE IS PROVIDED "AS IS", WITHOUT WARRANTY OF ANY KIND,
 * EXPRESS OR IMPLIED, INCLUDING BUT NOT LIMITED TO THE WARRANTIES
 * OF MERCHANTABILITY, FITNESS FOR A PARTICULAR PURPOSE AND
 * NONINFRINGEMENT. IN NO EVENT SHALL THE AUTHORS OR COPYRIGHT
 * HOLDERS BE LIABLE FOR ANY CLAIM, DAMAGES OR OTHER LIABILITY,
 * WHETHER IN AN ACTION OF CONTRACT, TORT OR OTHERWISE, ARISING
 * FROM, OUT OF OR IN CONNECTION WITH THE SOFTWARE OR THE USE OR
 * OTHER DEALINGS IN THE SOFTWARE.
 *
 * Changes in this copy: the lexer starts in non-strict mode, so that shell scripts may use the
 * strict-mode-only reserved words (let, static, ...) as identifiers and may write octal
 * literals; the token-stream helpers guard against looking before the first token.
 */
grammar ECMAScript;

@parser::members {

    /**
     * True when the token just before the current one is on the hidden channel and has the
     * given type.
     */
    private boolean here(final int type) {
        int possibleIndexEosToken = this.getCurrentToken().getTokenIndex() - 1;
        if (possibleIndexEosToken < 0) {
            return false;
        }
        Token ahead = _input.get(possibleIndexEosToken);
        return (ahead.getChannel() == Lexer.HIDDEN) && (ahead.getType() == type);
    }

    /**
     * True when a line terminator (or a multi-line comment holding one) sits on the hidden
     * channel just before the current token, possibly after white space.
     */
    private boolean lineTerminatorAhead() {
        int possibleIndexEosToken = this.getCurrentToken().getTokenIndex() - 1;
        if (possibleIndexEosToken < 0) {
            return false;
        }
        Token ahead = _input.get(possibleIndexEosToken);

        if (ahead.getChannel() != Lexer.HIDDEN) {
            return false;
        }
        if (ahead.getType() == LineTerminator) {
            return true;
        }
        if (ahead.getType() == WhiteSpaces) {
            possibleIndexEosToken = this.getCurrentToken().getTokenIndex() - 2;
            if (possibleIndexEosToken < 0) {
                return false;
            }
            ahead = _input.get(possibleIndexEosToken);
        }

        String text = ahead.getText();
        int type = ahead.getType();
        return (type == MultiLineComment && (text.contains("\r") || text.contains("\n")))
                || (type == LineTerminator);
    }
}

@lexer::members {

    // In strict mode the FutureReservedWords of strict code are keywords and octal literals are
    // not allowed.
    private boolean strictMode = false;

    // The most recent token on the default channel, to tell a regex literal from a division.
    private Token lastToken = null;

    public boolean getStrictMode() {
        return this.strictMode;
    }

    public void setStrictMode(boolean strictMode) {
        this.strictMode = strictMode;
    }

    @Override
    public Token nextToken() {
        Token next = super.nextToken();
        if (next.getChannel() == Token.DEFAULT_CHANNEL) {
            this.lastToken = next;
        }
        return next;
    }

    /**
     * A regex literal may start anywhere except right after a token that ends an operand.
     */
    private boolean isRegexPossible() {
        if (this.lastToken == null) {
            return true;
        }
        switch (this.lastToken.getType()) {
            case Identifier:
            case NullLiteral:
            case BooleanLiteral:
            case This:
            case CloseBracket:
            case CloseParen:
            case OctalIntegerLiteral:
            case DecimalLiteral:
            case HexIntegerLiteral:
            case StringLiteral:
            case PlusPlus:
            case MinusMinus:
                return false;
            default:
                return true;
        }
    }
}

// ---------------------------------------------------------------------------------------------
// Programs and statements (ECMA-262 5.1, chapters 12 to 14)
// ---------------------------------------------------------------------------------------------

program
 : sourceElements? EOF
 ;

sourceElements
 : sourceElement+
 ;

sourceElement
 : {_input.LA(1) != Function}? statement
 | functionDeclaration
 ;

statement
 : block
 | variableStatement
 | emptyStatement
 | {_input.LA(1) != OpenBrace}? expressionStatement
 | ifStatement
 | iterationStatement
 | continueStatement
 | breakStatement
 | returnStatement
 | withStatement
 | labelledStatement
 | switchStatement
 | throwStatement
 | tryStatement
 | debuggerStatement
 ;

block
 : '{' statementList? '}'
 ;

statementList
 : statement+
 ;

variableStatement
 : Var variableDeclarationList eos
 ;

variableDeclarationList
 : variableDeclaration ( ',' variableDeclaration )*
 ;

variableDeclaration
 : Identifier initialiser?
 ;

initialiser
 : '=' singleExpression
 ;

emptyStatement
 : SemiColon
 ;

expressionStatement
 : expressionSequence eos
 ;

ifStatement
 : If '(' expressionSequence ')' statement ( Else statement )?
 ;

iterationStatement
 : Do statement While '(' expressionSequence ')' eos                                                 # DoStatement
 | While '(' expressionSequence ')' statement                                                        # WhileStatement
 | For '(' expressionSequence? ';' expressionSequence? ';' expressionSequence? ')' statement         # ForStatement
 | For '(' Var variableDeclarationList ';' expressionSequence? ';' expressionSequence? ')' statement # ForVarStatement
 | For '(' singleExpression In expressionSequence ')' statement                                      # ForInStatement
 | For '(' Var variableDeclaration In expressionSequence ')' statement                               # ForVarInStatement
 ;

continueStatement
 : Continue ( {!here(LineTerminator)}? Identifier )? eos
 ;

breakStatement
 : Break ( {!here(LineTerminator)}? Identifier )? eos
 ;

returnStatement
 : Return ( {!here(LineTerminator)}? expressionSequence )? eos
 ;

withStatement
 : With '(' expressionSequence ')' statement
 ;

switchStatement
 : Switch '(' expressionSequence ')' caseBlock
 ;

caseBlock
 : '{' caseClauses? ( defaultClause caseClauses? )? '}'
 ;

caseClauses
 : caseClause+
 ;

caseClause
 : Case expressionSequence ':' statementList?
 ;

defaultClause
 : Default ':' statementList?
 ;

labelledStatement
 : Identifier ':' statement
 ;

throwStatement
 : Throw {!here(LineTerminator)}? expressionSequence eos
 ;

tryStatement
 : Try block catchProduction
 | Try block finallyProduction
 | Try block catchProduction finallyProduction
 ;

catchProduction
 : Catch '(' Identifier ')' block
 ;

finallyProduction
 : Finally block
 ;

debuggerStatement
 : Debugger eos
 ;

functionDeclaration
 : Function Identifier '(' formalParameterList? ')' '{' functionBody '}'
 ;

formalParameterList
 : Identifier ( ',' Identifier )*
 ;

functionBody
 : sourceElements?
 ;

// ---------------------------------------------------------------------------------------------
// Literals of arrays and objects, call arguments (ECMA-262 5.1, 11.1 and 11.2)
// ---------------------------------------------------------------------------------------------

arrayLiteral
 : '[' elementList? ','? elision? ']'
 ;

elementList
 : elision? singleExpression ( ',' elision? singleExpression )*
 ;

elision
 : ','+
 ;

objectLiteral
 : '{' '}'
 | '{' propertyNameAndValueList ','? '}'
 ;

propertyNameAndValueList
 : propertyAssignment ( ',' propertyAssignment )*
 ;

propertyAssignment
 : propertyName ':' singleExpression                            # PropertyExpressionAssignment
 | getter '(' ')' '{' functionBody '}'                          # PropertyGetter
 | setter '(' propertySetParameterList ')' '{' functionBody '}' # PropertySetter
 ;

propertyName
 : identifierName
 | StringLiteral
 | numericLiteral
 ;

propertySetParameterList
 : Identifier
 ;

arguments
 : '(' argumentList? ')'
 ;

argumentList
 : singleExpression ( ',' singleExpression )*
 ;

// ---------------------------------------------------------------------------------------------
// Expressions (ECMA-262 5.1, chapter 11). Precedence goes from the top alternative (binds
// tightest) to the bottom one; ANTLR 4 rewrites the left recursion.
// ---------------------------------------------------------------------------------------------

expressionSequence
 : singleExpression ( ',' singleExpression )*
 ;

singleExpression
 : Function Identifier? '(' formalParameterList? ')' '{' functionBody '}' # FunctionExpression
 | singleExpression '[' expressionSequence ']'                            # MemberIndexExpression
 | singleExpression '.' identifierName                                    # MemberDotExpression
 | singleExpression arguments                                             # ArgumentsExpression
 | New singleExpression arguments?                                        # NewExpression
 | singleExpression {!here(LineTerminator)}? '++'                         # PostIncrementExpression
 | singleExpression {!here(LineTerminator)}? '--'                         # PostDecreaseExpression
 | Delete singleExpression                                                # DeleteExpression
 | Void singleExpression                                                  # VoidExpression
 | Typeof singleExpression                                                # TypeofExpression
 | '++' singleExpression                                                  # PreIncrementExpression
 | '--' singleExpression                                                  # PreDecreaseExpression
 | '+' singleExpression                                                   # UnaryPlusExpression
 | '-' singleExpression                                                   # UnaryMinusExpression
 | '~' singleExpression                                                   # BitNotExpression
 | '!' singleExpression                                                   # NotExpression
 | singleExpression ( '*' | '/' | '%' ) singleExpression                  # MultiplicativeExpression
 | singleExpression ( '+' | '-' ) singleExpression                        # AdditiveExpression
 | singleExpression ( '<<' | '>>' | '>>>' ) singleExpression              # BitShiftExpression
 | singleExpression ( '<' | '>' | '<=' | '>=' ) singleExpression          # RelationalExpression
 | singleExpression Instanceof singleExpression                           # InstanceofExpression
 | singleExpression In singleExpression                                   # InExpression
 | singleExpression ( '==' | '!=' | '===' | '!==' ) singleExpression      # EqualityExpression
 | singleExpression '&' singleExpression                                  # BitAndExpression
 | singleExpression '^' singleExpression                                  # BitXOrExpression
 | singleExpression '|' singleExpression                                  # BitOrExpression
 | singleExpression '&&' singleExpression                                 # LogicalAndExpression
 | singleExpression '||' singleExpression                                 # LogicalOrExpression
 | <assoc=right> singleExpression '?' singleExpression ':' singleExpression # TernaryExpression
 | <assoc=right> singleExpression '=' singleExpression                    # AssignmentExpression
 | <assoc=right> singleExpression assignmentOperator singleExpression     # AssignmentOperatorExpression
 | This                                                                   # ThisExpression
 | Identifier                                                             # IdentifierExpression
 | literal                                                                # LiteralExpression
 | arrayLiteral                                                           # ArrayLiteralExpression
 | objectLiteral                                                          # ObjectLiteralExpression
 | '(' expressionSequence ')'                                             # ParenthesizedExpression
 ;

assignmentOperator
 : '*='
 | '/='
 | '%='
 | '+='
 | '-='
 | '<<='
 | '>>='
 | '>>>='
 | '&='
 | '^='
 | '|='
 ;

literal
 : ( NullLiteral
   | BooleanLiteral
   | StringLiteral
   | RegularExpressionLiteral
   )
 | numericLiteral
 ;

numericLiteral
 : DecimalLiteral
 | HexIntegerLiteral
 | OctalIntegerLiteral
 ;

identifierName
 : Identifier
 | reservedWord
 ;

reservedWord
 : keyword
 | futureReservedWord
 | ( NullLiteral
   | BooleanLiteral
   )
 ;

keyword
 : Break
 | Do
 | Instanceof
 | Typeof
 | Case
 | Else
 | New
 | Var
 | Catch
 | Finally
 | Return
 | Void
 | Continue
 | For
 | Switch
 | While
 | Debugger
 | Function
 | This
 | With
 | Default
 | If
 | Throw
 | Delete
 | In
 | Try
 ;

futureReservedWord
 : Class
 | Enum
 | Extends
 | Super
 | Const
 | Export
 | Import
 | Implements
 | Let
 | Private
 | Public
 | Interface
 | Package
 | Protected
 | Static
 | Yield
 ;

getter
 : {_input.LT(1).getText().equals("get")}? Identifier propertyName
 ;

setter
 : {_input.LT(1).getText().equals("set")}? Identifier propertyName
 ;

// End of statement: a semicolon, the end of input, a line break before the next token, or a
// closing brace (automatic semicolon insertion, ECMA-262 5.1, 7.9).
eos
 : SemiColon
 | EOF
 | {lineTerminatorAhead()}?
 | {_input.LT(1).getType() == CloseBrace}?
 ;

eof
 : EOF
 ;

// ---------------------------------------------------------------------------------------------
// Lexer (ECMA-262 5.1, chapter 7)
// ---------------------------------------------------------------------------------------------

RegularExpressionLiteral
 : {isRegexPossible()}? '/' RegularExpressionBody '/' RegularExpressionFlags
 ;

LineTerminator
 : [\r\n\u2028\u2029] -> channel(HIDDEN)
 ;

OpenBracket                : '[';
CloseBracket               : ']';
OpenParen                  : '(';
CloseParen                 : ')';
OpenBrace                  : '{';
CloseBrace                 : '}';
SemiColon                  : ';';
Comma                      : ',';
Assign                     : '=';
QuestionMark               : '?';
Colon                      : ':';
Dot                        : '.';
PlusPlus                   : '++';
MinusMinus                 : '--';
Plus                       : '+';
Minus                      : '-';
BitNot                     : '~';
Not                        : '!';
Multiply                   : '*';
Divide                     : '/';
Modulus                    : '%';
RightShiftArithmetic       : '>>';
LeftShiftArithmetic        : '<<';
RightShiftLogical          : '>>>';
LessThan                   : '<';
MoreThan                   : '>';
LessThanEquals             : '<=';
GreaterThanEquals          : '>=';
Equals                     : '==';
NotEquals                  : '!=';
IdentityEquals             : '===';
IdentityNotEquals          : '!==';
BitAnd                     : '&';
BitXOr                     : '^';
BitOr                      : '|';
And                        : '&&';
Or                         : '||';
MultiplyAssign             : '*=';
DivideAssign               : '/=';
ModulusAssign              : '%=';
PlusAssign                 : '+=';
MinusAssign                : '-=';
LeftShiftArithmeticAssign  : '<<=';
RightShiftArithmeticAssign : '>>=';
RightShiftLogicalAssign    : '>>>=';
BitAndAssign               : '&=';
BitXorAssign               : '^=';
BitOrAssign                : '|=';

NullLiteral
 : 'null'
 ;

BooleanLiteral
 : 'true'
 | 'false'
 ;

DecimalLiteral
 : DecimalIntegerLiteral '.' DecimalDigit* ExponentPart?
 | '.' DecimalDigit+ ExponentPart?
 | DecimalIntegerLiteral ExponentPart?
 ;

HexIntegerLiteral
 : '0' [xX] HexDigit+
 ;

OctalIntegerLiteral
 : {!strictMode}? '0' OctalDigit+
 ;

Break      : 'break';
Do         : 'do';
Instanceof : 'instanceof';
Typeof     : 'typeof';
Case       : 'case';
Else       : 'else';
New        : 'new';
Var        : 'var';
Catch      : 'catch';
Finally    : 'finally';
Return     : 'return';
Void       : 'void';
Continue   : 'continue';
For        : 'for';
Switch     : 'switch';
While      : 'while';
Debugger   : 'debugger';
Function   : 'function';
This       : 'this';
With       : 'with';
Default    : 'default';
If         : 'if';
Throw      : 'throw';
Delete     : 'delete';
In         : 'in';
Try        : 'try';

Class   : 'class';
Enum    : 'enum';
Extends : 'extends';
Super   : 'super';
Const   : 'const';
Export  : 'export';
Import  : 'import';

// Reserved only in strict mode.
Implements : {strictMode}? 'implements';
Let        : {strictMode}? 'let';
Private    : {strictMode}? 'private';
Public     : {strictMode}? 'public';
Interface  : {strictMode}? 'interface';
Package    : {strictMode}? 'package';
Protected  : {strictMode}? 'protected';
Static     : {strictMode}? 'static';
Yield      : {strictMode}? 'yield';

Identifier
 : IdentifierStart IdentifierPart*
 ;

StringLiteral
 : '"' DoubleStringCharacter* '"'
 | '\'' SingleStringCharacter* '\''
 ;

WhiteSpaces
 : [\t\u000B\u000C\u0020\u00A0\uFEFF]+ -> channel(HIDDEN)
 ;

MultiLineComment
 : '/*' .*? '*/' -> channel(HIDDEN)
 ;

SingleLineComment
 : '//' ~[\r\n\u2028\u2029]* -> channel(HIDDEN)
 ;

UnexpectedCharacter
 : .
 ;

fragment DoubleStringCharacter
 : ~["\\\r\n]
 | '\\' EscapeSequence
 | LineContinuation
 ;

fragment SingleStringCharacter
 : ~['\\\r\n]
 | '\\' EscapeSequence
 | LineContinuation
 ;

fragment EscapeSequence
 : CharacterEscapeSequence
 | '0'
 | HexEscapeSequence
 | UnicodeEscapeSequence
 ;

fragment CharacterEscapeSequence
 : SingleEscapeCharacter
 | NonEscapeCharacter
 ;

fragment HexEscapeSequence
 : 'x' HexDigit HexDigit
 ;

fragment UnicodeEscapeSequence
 : 'u' HexDigit HexDigit HexDigit HexDigit
 ;

fragment SingleEscapeCharacter
 : ['"\\bfnrtv]
 ;

fragment NonEscapeCharacter
 : ~['"\\bfnrtv0-9xu\r\n]
 ;

fragment LineContinuation
 : '\\' LineTerminatorSequence
 ;

fragment LineTerminatorSequence
 : '\r\n'
 | [\r\n\u2028\u2029]
 ;

fragment DecimalDigit
 : [0-9]
 ;

fragment HexDigit
 : [0-9a-fA-F]
 ;

fragment OctalDigit
 : [0-7]
 ;

fragment DecimalIntegerLiteral
 : '0'
 | [1-9] DecimalDigit*
 ;

fragment ExponentPart
 : [eE] [+-]? DecimalDigit+
 ;

fragment IdentifierStart
 : [\p{L}]
 | [$_]
 | '\\' UnicodeEscapeSequence
 ;

fragment IdentifierPart
 : IdentifierStart
 | [\p{Mn}]
 | [\p{Mc}]
 | [\p{Nd}]
 | [\p{Pc}]
 | '\u200C'
 | '\u200D'
 ;

fragment RegularExpressionBody
 : RegularExpressionFirstChar RegularExpressionChar*
 ;

fragment RegularExpressionFlags
 : IdentifierPart*
 ;

fragment RegularExpressionFirstChar
 : ~[\r\n\u2028\u2029*\\/[]
 | RegularExpressionBackslashSequence
 | RegularExpressionClass
 ;

fragment RegularExpressionChar
 : ~[\r\n\u2028\u2029\\/[]
 | RegularExpressionBackslashSequence
 | RegularExpressionClass
 ;

fragment RegularExpressionNonTerminator
 : ~[\r\n\u2028\u2029]
 ;

fragment RegularExpressionBackslashSequence
 : '\\' RegularExpressionNonTerminator
 ;

fragment RegularExpressionClass
 : '[' RegularExpressionClassChar* ']'
 ;

fragment RegularExpressionClassChar
 : ~[\r\n\u2028\u2029\]\\]
 | RegularExpressionBackslashSequence
 ;
